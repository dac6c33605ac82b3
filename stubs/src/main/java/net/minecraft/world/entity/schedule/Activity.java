// Stand-in for the game's brain activities (net.minecraft.world.entity.schedule.Activity).
package net.minecraft.world.entity.schedule;

/** A named brain activity; the brain runs the behaviours of its active activities. */
public class Activity {
    public static final Activity CORE = new Activity("core");
    public static final Activity IDLE = new Activity("idle");
    public static final Activity WORK = new Activity("work");
    public static final Activity REST = new Activity("rest");
    public static final Activity PANIC = new Activity("panic");
    public static final Activity FIGHT = new Activity("fight");
    public static final Activity AVOID = new Activity("avoid");

    private final String name;

    public Activity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
