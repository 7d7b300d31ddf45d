package com.bradavan.ar.rendering;

import android.opengl.Matrix;

/**
 * Where a scene's video is drawn: on the tracked marker (TRACKING), or floating fixed on screen
 * once the marker is lost (PORTRAIT or LANDSCAPE, after the screen angle). m_current_mv is the
 * modelview the renderer uses: while tracking it is a copy of the tracked pose; floating, it moves
 * a step each update towards a pose in front of the camera that fits the scene extent on screen.
 */
public class VideoAnimStateMachine {
    public static final int TRACKING = 0;
    public static final int PORTRAIT = 1;
    public static final int LANDSCAPE = 2;

    /**
     * How far in front of the camera a floating scene is placed.
     */
    private static final float FLOATING_DISTANCE = 2.0f;
    /**
     * The share of the remaining way a floating pose moves per second.
     */
    private static final float FLOATING_SPEED = 5.0f;

    public int m_screen_angle = 0;
    public float m_marker_w = 1.0f;
    public float m_marker_h = 1.0f;
    public float[] m_latest_tracked_mv = identity();
    public float m_scene_w = 0.0f;
    public float m_scene_h = 0.0f;
    public float m_scene_cx = 0.0f;
    public float m_scene_cy = 0.0f;
    public float[] m_current_mv = identity();

    private int m_state = TRACKING;
    private float m_mul_factor = 1.0f;

    private static float[] identity() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }

    public void gotoState(int state) {
        m_state = state;
    }

    /**
     * The share of the view's height that a floating scene takes, from the screen's proportions.
     */
    public void set_mul_factor(float mul_factor) {
        m_mul_factor = mul_factor;
    }

    public void update(float dt) {
        if (m_state == TRACKING) {
            System.arraycopy(m_latest_tracked_mv, 0, m_current_mv, 0, 16);
            return;
        }
        float[] target = floatingPose();
        float step = Math.min(1.0f, dt * FLOATING_SPEED);
        for (int i = 0; i < 16; i++)
            m_current_mv[i] += (target[i] - m_current_mv[i]) * step;
    }

    /**
     * The scene centred in front of the camera, scaled so its larger side spans m_mul_factor,
     * and turned a quarter in portrait.
     */
    private float[] floatingPose() {
        float[] pose = identity();
        float extent = Math.max(m_scene_w, m_scene_h);
        float scale = extent > 0 ? m_mul_factor / extent : 1.0f;
        Matrix.translateM(pose, 0, 0, 0, -FLOATING_DISTANCE);
        if (m_state == PORTRAIT)
            Matrix.rotateM(pose, 0, 90.0f, 0, 0, 1);
        Matrix.scaleM(pose, 0, scale, scale, scale);
        Matrix.translateM(pose, 0, -m_scene_cx, -m_scene_cy, 0);
        return pose;
    }
}
