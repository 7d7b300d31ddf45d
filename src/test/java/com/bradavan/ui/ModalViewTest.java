/*
 * Drives ModalView under Robolectric. Each test builds a fresh activity host, opens the panel with
 * show and options, and advances the main looper so the animations finish. It then checks the
 * events the listener recorded and the panel's translation. Expected offsets are worked out from
 * the display size that host reads. Most drags go straight into onModalViewTouch; the last test
 * sends touches through the ContainerScrollView to check when it keeps them.
 */
package com.bradavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModalViewTest {
    /**
     * One string per listener callback, in call order. It is never cleared within a test, so an
     * index such as get(3) counts from the test's first show.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One entry per onShow, so get(0) is the container handed over by the first show.
     */
    private final List<RelativeLayout> containers = new ArrayList<>();
    private FrameLayout frame;
    private ModalView modal;
    private int width, height;

    private final IModalViewListener listener = new IModalViewListener() {
        @Override
        public void onShow(Object item, RelativeLayout container) {
            events.add("show " + item);
            containers.add(container);
        }

        @Override
        public void onClose() {
            events.add("close");
        }

        @Override
        public void onCloseBeforeOpening(Object item) {
            events.add("closeBeforeOpening " + item);
        }

        @Override
        public void extentionChanged(boolean extended) {
            events.add("extended " + extended);
        }
    };

    /** A host: an activity whose content is a FrameLayout that holds the modal view. */
    private void host(String qualifiers) {
        // Qualifiers must be set before the activity is built for its resources to use them; null
        // keeps the default portrait configuration.
        if (qualifiers != null) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        frame = new FrameLayout(activity);
        activity.setContentView(frame);
        modal = new ModalView(activity, listener, frame);
        // Read from this activity's metrics, so a "land" host gets the landscape width and height
        // that the X-axis tests expect.
        width = activity.getResources().getDisplayMetrics().widthPixels;
        height = activity.getResources().getDisplayMetrics().heightPixels;
        // Runs tasks already due on the paused main looper without moving the clock.
        idle(0);
    }

    private static void idle(long millis) {
        // Moves the paused looper clock forward, running posted work and animation frames that
        // fall within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View panel() {
        return frame.getChildAt(0);
    }

    /**
     * Sets both the percentage and the dp size for one orientation; each test passes 0 for the one
     * it does not use. Orientation locking when extended is always on.
     */
    private static ModalViewShowOptions options(DeviceOrientation o, int perc, int dp, boolean extensible, boolean closable) {
        ModalViewShowOptions options = new ModalViewShowOptions();
        options.setViewSizePerc(o, perc);
        options.setViewSizeDp(o, dp);
        options.setMakeExtensible(o, extensible);
        options.setOrientationLockedWhenExtended(o, true);
        options.setClosable(closable);
        return options;
    }

    /** A drag from one point to another through ModalView's touch handler, as the scroll view hands it on. */
    private void drag(float x1, float y1, float x2, float y2) {
        // All three events share one down time and are 10 ms apart; the move lands halfway between
        // the two points. The 600 ms idle lets the animation the gesture starts finish.
        long t = SystemClock.uptimeMillis();
        modal.onModalViewTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        modal.onModalViewTouch(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        modal.onModalViewTouch(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
        idle(600);
    }

    @Test
    public void showReopenAndHideInPortrait() {
        host(null);
        assertFalse(modal.isVisible());
        modal.show("a");
        // show starts an animation at once, so the panel is moving before any time passes; 400 ms
        // is enough for it to settle.
        assertTrue(modal.isMoving());
        idle(400);
        assertEquals(List.of("show a"), events);
        assertTrue(modal.isVisible());
        // With no options the panel opens half way: translationY is height/2, give or take 1 px.
        assertEquals(height / 2, panel().getTranslationY(), 1);
        assertEquals(View.VISIBLE, containers.get(0).getVisibility());

        // Showing while already open first closes, reporting the new item through
        // onCloseBeforeOpening. It then opens again, so it needs a close-length idle followed by
        // an open-length one.
        modal.show("b");
        idle(600);
        idle(400);
        assertEquals(List.of("show a", "closeBeforeOpening b", "show b"), events);

        modal.hide();
        idle(600);
        assertEquals("close", events.get(3));
        assertFalse(modal.isVisible());
        assertFalse(modal.isMoving());
        // A hidden panel rests just below the screen, translated by the full height.
        assertEquals(height, panel().getTranslationY(), 1);
    }

    @Test
    public void showByPercentageOrDpAndExtendMinimize() {
        host(null);
        modal.show("p", options(DeviceOrientation.Portrait, 40, 0, true, true));
        idle(400);
        assertEquals("show p", events.get(0));
        // A 40% panel leaves 60% of the height above it. For example, height 800 gives 800/100*60
        // = 480. The division is integer division.
        assertEquals(height / 100 * 60, panel().getTranslationY(), 1);
        // extendMinimize toggles: the first call opens fully (translation 0) and the second
        // returns to the 60% offset.
        modal.extendMinimize();
        idle(400);
        assertEquals(0, panel().getTranslationY(), 1);
        modal.extendMinimize();
        idle(400);
        assertEquals(height / 100 * 60, panel().getTranslationY(), 1);
        modal.hide();
        idle(600);

        int dpi = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().densityDpi;
        modal.show("d", options(DeviceOrientation.Portrait, 0, 100, false, true));
        idle(600);
        assertTrue(events.contains("show d"));
        // dp become pixels as dp*dpi/160. For example, 100 dp at 320 dpi is 200 px, so the panel
        // sits at height - 200.
        assertEquals(height - 100 * dpi / 160, panel().getTranslationY(), 1);
    }

    private ImageButton arrow() {
        // Returns the first ImageButton in the portrait scroll container, or null if there is
        // none.
        RelativeLayout container = (RelativeLayout) panel().findViewById(R.id.containerScrollLayoutChildPortrait);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof ImageButton) {
                return (ImageButton) container.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void anExtensiblePanelShowsItsButtonAndAFullyOpenOneTakesColourAndReopensHalfOpen() {
        host(null);
        // Builds the portrait layout before the first show, so the button exists to be looked up.
        modal.changeViewLayout(DeviceOrientation.Portrait);
        modal.show("p", options(DeviceOrientation.Portrait, 40, 0, true, true));
        idle(400);
        assertEquals(View.VISIBLE, arrow().getVisibility());
        // Rebuilt while half open, as on a rotation: the button is still there to tap.
        modal.changeViewLayout(DeviceOrientation.Portrait);
        assertEquals(View.VISIBLE, arrow().getVisibility());

        // Fully open: a new colour takes at once; a new show comes back half open, to be extended again.
        modal.extendMinimize();
        idle(400);
        modal.changeBackgroundColor(Color.RED);
        // When fully open, the background is a plain ColorDrawable of the new colour.
        assertEquals(Color.RED, ((android.graphics.drawable.ColorDrawable) panel().getBackground()).getColor());
        modal.show("q");
        idle(600);
        idle(400);
        assertEquals(height / 2, panel().getTranslationY(), 1);
        // Back at half open, the background is a LayerDrawable again rather than the plain colour.
        assertTrue(panel().getBackground() instanceof LayerDrawable);
        modal.extendMinimize();
        idle(400);
        assertEquals(0, panel().getTranslationY(), 1);
    }

    @Test
    public void portraitSwipesOpenMinimizeAndClose() {
        host(null);
        modal.show("s", options(DeviceOrientation.Portrait, 40, 0, true, true));
        idle(400);
        // Starts 100 px below the panel's top edge and moves 80 px up, which extends the panel.
        float y = panel().getTranslationY();
        drag(10, y + 100, 10, y + 20);
        assertTrue(events.contains("extended true"));
        assertEquals(0, panel().getTranslationY(), 1);
        // From fully open, a 100 px down drag minimizes to the 60% offset; the same drag from half
        // open then closes.
        drag(10, 100, 10, 200);
        assertTrue(events.contains("extended false"));
        assertEquals(height / 100 * 60, panel().getTranslationY(), 1);
        assertTrue(modal.isVisible());
        drag(10, 100, 10, 200);
        assertEquals("close", events.get(events.size() - 1));
        assertFalse(modal.isVisible());
        assertEquals(height, panel().getTranslationY(), 1);
    }

    @Test
    public void aPanelThatIsNotClosableStaysOnADownSwipe() {
        host(null);
        // Neither extensible nor closable, so neither direction of drag should change its state.
        modal.show("n", options(DeviceOrientation.Portrait, 40, 0, false, false));
        idle(400);
        drag(10, 100, 10, 200);
        assertFalse(events.contains("close"));
        assertTrue(modal.isVisible());
        // Not extensible: an up swipe does not open it fully.
        drag(10, 200, 10, 100);
        assertFalse(events.contains("extended true"));
        assertEquals(height / 100 * 60, panel().getTranslationY(), 1);
    }

    @Test
    public void landscapeSwipesOpenAndCloseAlongX() {
        // In landscape the panel slides along X: the 60% offset is width/100*60 and closed is the
        // full width.
        host("land");
        modal.changeViewLayout(DeviceOrientation.Landscape);
        modal.show("l", options(DeviceOrientation.Landscape, 40, 0, true, true));
        idle(400);
        assertEquals(width / 100 * 60, panel().getTranslationX(), 1);
        // A 100 px drag to the left extends. Each of the two right drags that follow steps back
        // once: first to half open, then closed.
        drag(200, 10, 100, 10);
        assertTrue(events.contains("extended true"));
        assertEquals(0, panel().getTranslationX(), 1);
        drag(100, 10, 200, 10);
        drag(100, 10, 200, 10);
        assertEquals("close", events.get(events.size() - 1));
        assertFalse(modal.isVisible());
        assertEquals(width, panel().getTranslationX(), 1);
    }

    @Test
    public void landscapeDpPanelClosesOnASwipe() {
        host("land");
        modal.changeViewLayout(DeviceOrientation.Landscape);
        modal.show("l", options(DeviceOrientation.Landscape, 0, 100, false, true));
        idle(600);
        drag(100, 10, 200, 10);
        assertEquals("close", events.get(events.size() - 1));
        assertFalse(modal.isVisible());
    }

    @Test
    public void colourIconsProgressBarAndEmptying() {
        host(null);
        ModalViewShowOptions options = options(DeviceOrientation.Portrait, 40, 0, true, true);
        // Turns the progress bar on before showing, so it starts visible.
        options.setShowProgressBar(true);
        modal.show("c", options);
        idle(400);
        RelativeLayout container = containers.get(0);
        View bar = panel().findViewById(R.id.progress_bar_portrait);
        assertEquals(View.VISIBLE, bar.getVisibility());
        modal.hideProgressBar();
        idle(100);
        assertEquals(View.GONE, bar.getVisibility());

        modal.changeBackgroundColor(Color.RED);
        GradientDrawable shape = (GradientDrawable) ((LayerDrawable) panel().getBackground()).findDrawableByLayerId(R.id.shape);
        // The shape layer takes the same red, but with alpha 0xC8 instead of full opacity.
        assertEquals(0xC8FF0000, shape.getColor().getDefaultColor());

        ImageButton arrow = null;
        // Unlike arrow(), this keeps the last ImageButton in the container.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof ImageButton) {
                arrow = (ImageButton) container.getChildAt(i);
            }
        }
        modal.setWhiteIcon();
        // getCreatedFromResId tells which drawable resource the button now shows.
        assertEquals(R.drawable.detail_arrow_white, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        modal.setBlackIcon();
        assertEquals(R.drawable.detail_arrow_black, shadowOf(arrow.getDrawable()).getCreatedFromResId());

        // Adds a child so emptiesModalView has something to remove.
        container.addView(new View(container.getContext()));
        modal.emptiesModalView();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void scrollPositionSwitchesBetweenDraggingAndScrolling() {
        host(null);
        modal.show("s", options(DeviceOrientation.Portrait, 40, 0, false, true));
        idle(400);
        RelativeLayout container = containers.get(0);
        // The container sits directly inside the ContainerScrollView, which receives the touches
        // below.
        ContainerScrollView scroll = (ContainerScrollView) container.getParent();
        View tall = new View(container.getContext());
        // A child four screens tall, so the content can actually scroll.
        container.addView(tall, new RelativeLayout.LayoutParams(10, height * 4));
        idle(0);

        // In the middle of the content, while half open: scrolling is off, so a drag on the scroll
        // view moves the panel, and a down drag closes it.
        scroll.scrollTo(0, height);
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 150, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 200, 0));
        idle(600);
        assertEquals("close", events.get(events.size() - 1));

        // At the top, scrolling is on: the scroll view keeps the touches.
        modal.show("t");
        idle(400);
        // Leaves the view at the top through real scroll changes rather than a scrollTo that does
        // nothing.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 1);
        scroll.scrollTo(0, 0);
        // The number of events before the drag; an equal count afterwards shows that the drag
        // produced no close.
        int closes = events.size();
        assertSame(scroll, container.getParent());
        t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 150, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 200, 0));
        idle(600);
        assertEquals(closes, events.size());
        assertTrue(modal.isVisible());
    }
}
