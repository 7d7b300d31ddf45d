// Stand-in for the native renderer (bradavan_rendering), which can't be had here: a Robolectric
// shadow of RenderingNativeWrapper. It draws nothing; it keeps what the Java side hands it (scenes,
// their objects, the markers found, the media status sent each frame, the frames asked for) and
// answers from that: whether a marker's scene is ready and which media it holds, a scene extent
// from the last marker rendered, and one stable texture id per media asset. Tries play the
// renderer's side by calling RenderingNativeWrapper's static callbacks.
package com.bradavan.stubs;

import com.bradavan.ar.rendering.RenderingNativeWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(RenderingNativeWrapper.class)
public class ShadowRenderingNativeWrapper {
    /**
     * One frame the Java side asked to render.
     */
    public static class Frame {
        public boolean tracking;
        public String markerId;
        public float markerWidth, markerHeight;
        public float[] modelView;
    }

    private static final Map<String, String> sceneOfMarker = new HashMap<>();
    private static final Map<String, List<String>> mediaOfScene = new HashMap<>();
    private static final Map<String, Integer> textures = new HashMap<>();
    private static final Map<String, int[]> statuses = new LinkedHashMap<>();
    private static final List<String> markersFound = new ArrayList<>();
    private static Frame lastFrame = null;
    /**
     * The extent before any marker was rendered; never written, as extent is replaced, not changed.
     */
    private static final float[] NO_MARKER_EXTENT = {-0.5f, 0.5f, -0.5f, 0.5f};
    private static float[] extent = NO_MARKER_EXTENT;

    public static synchronized void reset() {
        sceneOfMarker.clear();
        mediaOfScene.clear();
        textures.clear();
        statuses.clear();
        markersFound.clear();
        lastFrame = null;
        extent = NO_MARKER_EXTENT;
    }

    public static synchronized List<String> getMarkersFound() {
        return new ArrayList<>(markersFound);
    }

    /**
     * The last status sent for a media object: state code, then width and height for a video.
     */
    public static synchronized int[] getStatus(String objectId) {
        return statuses.get(objectId);
    }

    public static synchronized Frame getLastFrame() {
        return lastFrame;
    }

    @Implementation
    protected static synchronized void MarkerFound(String markerId) {
        markersFound.add(markerId);
    }

    @Implementation
    protected static synchronized void AddSceneInfo(String markerId, String sceneId, String script, int recLinkedContentId, String recLinkedContentTbId, boolean recognitionOnly) {
        sceneOfMarker.put(markerId, sceneId);
        mediaOfScene.putIfAbsent(sceneId, new ArrayList<>());
    }

    /**
     * An object of a scene; its media id is the file name of the path.
     */
    @Implementation
    protected static synchronized void Create3DObject(String objId, String objPath, String sceneId) {
        mediaOfScene.computeIfAbsent(sceneId, k -> new ArrayList<>()).add(objPath.substring(objPath.lastIndexOf('/') + 1));
    }

    /**
     * "true" and the scene's media ids, separated by "|", once the marker's scene was added;
     * "false" before.
     */
    @Implementation
    protected static synchronized String IsRenderingMarkerScene(String markerId) {
        String sceneId = sceneOfMarker.get(markerId);
        if (sceneId == null) {
            return "false";
        }
        StringBuilder reply = new StringBuilder("true");
        for (String media : mediaOfScene.get(sceneId)) {
            reply.append('|').append(media);
        }
        return reply.toString();
    }

    @Implementation
    protected static synchronized int GetExternTextureID(String videoId) {
        Integer id = textures.get(videoId);
        if (id == null) {
            id = textures.size() + 1;
            textures.put(videoId, id);
        }
        return id;
    }

    @Implementation
    protected static synchronized void SetAudioVideoStatus(String objId, byte[] statusData) {
        ByteBuffer b = ByteBuffer.wrap(statusData).order(ByteOrder.LITTLE_ENDIAN);
        int[] status = new int[statusData.length / 4];
        for (int i = 0; i < status.length; i++) {
            status[i] = b.getInt();
        }
        statuses.put(objId, status);
    }

    /**
     * [minX, maxX, minY, maxY] of the last marker rendered while tracking.
     */
    @Implementation
    protected static synchronized float[] GetSceneExtent() {
        return extent.clone();
    }

    @Implementation
    protected static synchronized void RenderFrame(boolean tracking, String markerId, float markerWidth, float markerHeight, float[] mvMatrix) {
        Frame frame = new Frame();
        frame.tracking = tracking;
        frame.markerId = markerId;
        frame.markerWidth = markerWidth;
        frame.markerHeight = markerHeight;
        frame.modelView = mvMatrix.clone();
        lastFrame = frame;
        if (tracking && markerWidth > 0) {
            extent = new float[]{-markerWidth / 2, markerWidth / 2, -markerHeight / 2, markerHeight / 2};
        }
    }
}
