package dev.allanex.worker;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

/** Registers a worker's GeckoLib controllers, keyed off the rig's animation names. The drone flies
 * instead of walking and gets an extra rotor layer; the walker has its own climb animation. */
public final class WorkerAnimations {

    private WorkerAnimations() {}

    /**
     * Built names have the form "animation.<rig>.<name>", so every rig's animation file must
     * define each name requested below.
     */
    private static RawAnimation loop(String rig, String name) {
        return RawAnimation.begin().thenLoop("animation." + rig + "." + name);
    }

    public static void register(WorkerEntity w, AnimatableManager.ControllerRegistrar controllers) {
        String rig = w.workerType.rig();
        RawAnimation idle = loop(rig, "idle");
        RawAnimation walk = loop(rig, "walk");
        RawAnimation rundown = RawAnimation.begin().thenPlayAndHold("animation." + rig + ".rundown");

        RawAnimation carry = loop(rig, "carry");
        RawAnimation work = loop(rig, "work");
        RawAnimation crank = loop(rig, "crank");
        RawAnimation recharge = loop(rig, "recharge");

        // locomotion — plays and holds the rundown animation once the worker has run down.
        boolean drone = rig.equals("drone");
        RawAnimation move = drone ? loop(rig, "fly") : walk;
        // The 5 is the blend time in ticks. Rundown takes precedence over moving and idling and is
        // held on its last frame.
        controllers.add(new AnimationController<WorkerEntity>("move", 5, t -> {
            var e = t.animatable();
            if (e.runDown()) return t.setAndContinue(rundown);
            return t.setAndContinue(t.isMoving() ? move : idle);
        }));

        // drone rotors — their own layer, stopped once run down.
        if (drone) {
            RawAnimation rotors = loop(rig, "rotor_spin");
            // Zero blend time, so the rotors start and stop at once.
            controllers.add(new AnimationController<WorkerEntity>("rotors", 0,
                    t -> t.animatable().runDown() ? PlayState.STOP : t.setAndContinue(rotors)));
        }

        // carrying — a pose layered over locomotion while the worker carries something.
        controllers.add(new AnimationController<WorkerEntity>("pose", 4, t -> {
            var e = t.animatable();
            return e.carrying() ? t.setAndContinue(carry) : PlayState.STOP;
        }));

        // body action — work, crank, climb, recharge; any other action value stops the layer.
        RawAnimation climb = rig.equals("walker") ? loop(rig, "climb") : work;
        // Action 0 and any value outside 1-4 stop this layer.
        var action = new AnimationController<WorkerEntity>("action", 3, t -> switch (t.animatable().action()) {
            case WorkerEntity.ACTION_WORK -> t.setAndContinue(work);
            case WorkerEntity.ACTION_CRANK -> t.setAndContinue(crank);
            case WorkerEntity.ACTION_CLIMB -> t.setAndContinue(climb);
            case WorkerEntity.ACTION_RECHARGE -> t.setAndContinue(recharge);
            default -> PlayState.STOP;
        });

        // one-shot animations each rig can trigger on the action controller.
        String[] triggers = switch (rig) {
            case "crab" -> new String[] { "place", "scoop", "lift", "lower", "unfold" };
            case "drone" -> new String[] { "place", "weld", "string", "scan", "shoot", "unfold" };
            default -> new String[] { "place", "string", "weld", "unfold" };
        };
        // Only names registered here can be triggered on this controller for the rig; "unfold" is
        // in every list.
        for (String one : triggers) {
            action.triggerableAnim(one, RawAnimation.begin().thenPlay("animation." + rig + "." + one));
        }
        controllers.add(action);
    }
}
