// Stand-in for the core library's entity: a Minecraft entity's plain state, with no physics.
package com.taldalia.corelib.api.entity;

import com.taldalia.corelib.api.MCApi;
import com.taldalia.corelib.api.location.MCLocation;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MCEntity {
    private final UUID uuid = UUID.randomUUID();
    private final MCLocation location;
    private final Set<String> tags = new HashSet<>();
    private String customName;
    private boolean invulnerable;
    private double[] motion = new double[3];
    /** Host side: the rotation last set. */
    public float xRot, yRot;
    /** Host side: the point the entity flies to and its speed (x, y, z, speed), or null. */
    public double[] wantedPosition;
    /** Host side: an unloaded entity stays in the world, but MCApi.getEntity does not give it. */
    public boolean loaded = true;

    public MCEntity(MCLocation location) {
        this.location = location;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    /** A copy, so changing it does not move the entity. */
    public MCLocation getLocation() {
        return new MCLocation(location.getWorldName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    public void playSound(String sound, float volume, float pitch) {
        MCApi.log("[sound] " + customName + ": " + sound);
    }

    public void discard() {
        MCApi.WORLD.remove(uuid);
    }

    public double[] getMotion() {
        return motion.clone();
    }

    public void setMotion(double x, double y, double z) {
        motion = new double[] {x, y, z};
    }

    public void setRotation(float xRot, float yRot) {
        this.xRot = xRot;
        this.yRot = yRot;
    }

    public boolean hasWantedPosition() {
        return wantedPosition != null;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedPosition = new double[] {x, y, z, speed};
    }
}
