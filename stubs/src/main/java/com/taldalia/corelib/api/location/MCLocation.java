// Stand-in for the core library's location: a point in a world, with a facing.
package com.taldalia.corelib.api.location;

public class MCLocation {
    private final String worldName;
    private final double x;
    private double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public MCLocation(String worldName, double x, double y, double z, float yaw, float pitch) {
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public String getWorldName() {
        return worldName;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
