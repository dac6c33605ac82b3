// Stand-in for the game's camera perspective (net.minecraft.client.CameraType).
package net.minecraft.client;

/**
 * Unlike the game's enum, this stub has no isMirrored or cycle.
 */
public enum CameraType {
    FIRST_PERSON(true),
    THIRD_PERSON_BACK(false),
    THIRD_PERSON_FRONT(false);

    private final boolean firstPerson;

    CameraType(boolean firstPerson) {
        this.firstPerson = firstPerson;
    }

    public boolean isFirstPerson() {
        return firstPerson;
    }
}
