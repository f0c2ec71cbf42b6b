package com.evravel.sabyan.mp3.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GScratchTest {
    private void bind(Class<? extends android.app.Service> sc) {
        android.app.Service svc = Robolectric.buildService(sc).create().get();
        android.content.Intent i = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), sc);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new android.content.ComponentName(org.robolectric.RuntimeEnvironment.getApplication(), sc), svc.onBind(i));
    }
    private void check(Class<? extends AndromoActivity> c, String title) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.app.Service svc = Robolectric.buildService(AudioService.class).create().get();
        android.content.Intent ai = new android.content.Intent("com.evravel.sabyan.mp3.offline.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ai, new android.content.ComponentName(app, AudioService.class), svc.onBind(ai));
        bind(AudioCacheService.class);

        ActivityController<? extends AndromoActivity> ctl = Robolectric.buildActivity(c).setup();
        AndromoActivity a = ctl.get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar tb = a.findViewById(R.id.toolbar);
        System.out.println("G: " + c.getSimpleName() + " title=" + tb.getTitle() + " up=" + ((a.getSupportActionBar().getDisplayOptions() & 4) != 0)
            + " ctrlBg=" + ((LinearLayout) a.findViewById(R.id.music_controls)).getBackground()
            + " cur=" + ((TextView) a.findViewById(R.id.time_current)).getText()
            + " ad=" + a.findViewById(R.id.contentAdLayout).getVisibility());
        assertEquals(title, tb.getTitle().toString());
        a.invalidateOptionsMenu(); shadowOf(Looper.getMainLooper()).idle();
        System.out.println("G: menu size=" + tb.getMenu().size() + " parent=" + a.getSupportParentActivityIntent());
        int th = ThemeAttrs.resolveResourceId(a, R.attr.toolbar_theme);
        System.out.println("G: th=" + Integer.toHexString(th) + " dark=" + Integer.toHexString(android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar)
          + " active=" + Integer.toHexString(ThemeAttrs.getActiveColor(ThemeAttrs.getThemedContext(a, th)))
          + " inactive=" + Integer.toHexString(ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(a, th), 7))
          + " primary=" + Integer.toHexString(ThemeAttrs.resolveColor(a, R.attr.colorPrimary)) + " name=" + ColorUtils.getColorName(a, ColorUtils.getThemeColor(a))
          + " playTint=" + ((android.widget.ImageView) a.findViewById(R.id.play)).getColorFilter()
          + " ctrlColor=" + Integer.toHexString(((android.graphics.drawable.ColorDrawable)((LinearLayout) a.findViewById(R.id.music_controls)).getBackground()).getColor()));
        a.onSupportNavigateUp();
        System.out.println("G: next=" + shadowOf(a).getNextStartedActivity() + " finishing=" + a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(View.GONE, a.findViewById(R.id.contentAdLayout).getVisibility());
        assertTrue(a.getWindow().getDecorView() != null);
        ctl.recreate(); shadowOf(Looper.getMainLooper()).idle();
        System.out.println("G: recreated title=" + ((Toolbar) ctl.get().findViewById(R.id.toolbar)).getTitle());
        ctl.pause().stop().destroy();
    }
    @Test public void both() {
        check(Audio617692.class, "Offline Tracks");
        check(Audio617693.class, "Online Tracks");
    }
}
