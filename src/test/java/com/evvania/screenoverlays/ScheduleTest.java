/*
 * Checks the per-overlay active time range end to end. The settings screen stores activation and
 * deactivation times as "HH:mm", and the service started in app-activation mode draws only layers
 * whose range holds now, then schedules a reload at the next switch. Times are built relative to
 * the current clock with inHours, so ranges may cross midnight. useZone changes the default zone
 * and the DB formatter's zone together, and restoreZone puts back the starting zone after each
 * test.
 */
package com.evvania.screenoverlays;

import android.app.TimePickerDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.evvania.screenoverlays.db.model.DBModelUtils;
import com.evvania.screenoverlays.db.model.OverlaysDBEntry;
import com.evvania.screenoverlays.db.services.OverlaysDBService;
import com.evvania.screenoverlays.fragments.OverlaySettingsFragment;
import com.evvania.screenoverlays.fragments.OverlaysFragment;
import com.evvania.screenoverlays.model.OverlayShape;
import com.evvania.screenoverlays.services.OverlayService;
import com.evvania.screenoverlays.util.CalendarUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScheduleTest extends AppTest {

    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * Captured when JUnit creates the test instance, before any test changes the zone.
     */
    private final TimeZone originalZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        useZone(originalZone);
    }

    /** As if the process had started in this zone: the default zone and the DB time formatter. */
    private void useZone(TimeZone zone) {
        TimeZone.setDefault(zone);
        try {
            // The formatter is a private static field, and a DateFormat keeps its own zone, so
            // changing the default alone would not reach it; a missing field fails the test.
            Field formatter = DBModelUtils.class.getDeclaredField("dbTimeFormatter");
            formatter.setAccessible(true);
            ((DateFormat) formatter.get(null)).setTimeZone(zone);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** "HH:mm" this many hours from now. */
    private static String inHours(int hours) {
        // Calendar.add rolls over midnight, so at 01:20 inHours(-3) gives "22:20". Seconds are
        // dropped, so the result can fall up to a minute before the exact offset.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    private long scheduledOverlay(String name, boolean alwaysActive, String activation, String deactivation) {
        // Returns the id of the layer inserted for the overlay, not the overlay's own id; the
        // tests look drawn shapes up by it.
        long id = insertOverlay(name, true, 0);
        new OverlaysDBService(db()).updateOverlaySettings(id, alwaysActive, activation, deactivation);
        return insertLayer(id, 0);
    }

    private Map<Long, OverlayShape> drawn(int expected) {
        OverlayService service = startOverlayService(OverlayService.START_MODE_APP_ACTIVATION_VALUE);
        return awaitShapes(service, expected);
    }

    @Test
    public void settingsScreenStoresTheSchedule() {
        long id = insertOverlay("Day", true, 0);
        startMain();
        clickInRow(R.id.overlaysRecycler, 0, R.id.settingsBtn);
        assertTrue(activeFragment() instanceof OverlaySettingsFragment);
        assertTrue(main.findViewById(R.id.alwaysActiveSwitch) instanceof android.support.v7.widget.SwitchCompat);
        // A new overlay starts always active, so its time labels stay disabled until the switch
        // turns that off.
        assertFalse(main.findViewById(R.id.activationTimeLab).isEnabled());

        click(R.id.alwaysActiveSwitch);
        assertTrue(main.findViewById(R.id.activationTimeLab).isEnabled());
        click(R.id.activationTimeLab);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is set on the picker before its OK button is pressed, as a user would.
        picker.updateTime(7, 30);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        click(R.id.deactivationTimeLab);
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 5);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();

        main.onBackPressed();
        idle();
        assertTrue(activeFragment() instanceof OverlaysFragment);
        OverlaysDBEntry stored = new OverlaysDBService(db()).getOverlayById(id);
        // Stored as 0 for not always active, with zero-padded "HH:mm" strings.
        assertEquals(0, stored.getAlwaysActive());
        assertEquals("07:30", stored.getActivationTime());
        assertEquals("21:05", stored.getDeactivationTime());

        // Opened again, the screen shows what was stored
        clickInRow(R.id.overlaysRecycler, 0, R.id.settingsBtn);
        // The label shows the locale's short time format, not the stored string.
        String shown = ((TextView) main.findViewById(R.id.activationTimeLab)).getText().toString();
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(CalendarUtils.newCalendarAtTime(7, 30).getTime()), shown);
    }

    @Test
    public void serviceDrawsOnlyOverlaysWhoseRangeHoldsNow() {
        // Eight overlays, six expected. Always active wins over any range; -2..+2 holds now;
        // -1..-3 wraps through midnight and so covers now; +1..-1 wraps but skips now; +2..+4 has
        // not begun. Equal, missing and unparsable times all count as active.
        long always = scheduledOverlay("always", true, inHours(3), inHours(4));
        long inside = scheduledOverlay("inside", false, inHours(-2), inHours(2));
        scheduledOverlay("outside", false, inHours(2), inHours(4));
        long wrapsAroundNow = scheduledOverlay("wrapping, shown", false, inHours(-1), inHours(-3));
        scheduledOverlay("wrapping, hidden", false, inHours(1), inHours(-1));
        long equal = scheduledOverlay("equal", false, inHours(1), inHours(1));
        long missing = scheduledOverlay("missing", false, null, inHours(1));
        long unparsable = scheduledOverlay("unparsable", false, "soon", inHours(1));
        Map<Long, OverlayShape> shapes = drawn(6);
        assertEquals(6, shapes.size());
        for (long id : new long[]{always, inside, wrapsAroundNow, equal, missing, unparsable}) {
            assertTrue(shapes.containsKey(id));
        }
    }

    private long nextReloadDelay() {
        // Delay from now to the main looper's next scheduled task, which these tests treat as the
        // reload.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void reloadIsScheduledAtTheNextSwitchTime() {
        // The next switch is the end of the first range in 2 hours, before the start of the second
        // in 5; the 61 s slack covers inHours dropping seconds.
        scheduledOverlay("shown until", false, inHours(-1), inHours(2));
        scheduledOverlay("hidden until", false, inHours(5), inHours(7));
        drawn(1);
        idleFor(100);
        assertEquals(2 * HOUR, nextReloadDelay(), 61 * 1000);
    }

    @Test
    public void reloadAfterTheLastSwitchOfTheDayIsTomorrow() {
        // Both of today's switches of "ended" are past, so the next one is its activation
        // tomorrow: 24 - 3 = 21 hours, while its deactivation is 23 hours away.
        scheduledOverlay("ended", false, inHours(-3), inHours(-1));
        scheduledOverlay("always", true, null, null);
        drawn(1);
        idleFor(100);
        assertEquals(21 * HOUR, nextReloadDelay(), 61 * 1000);
    }

    private void storedTimeIsTodayInThisZone(String zone) {
        useZone(TimeZone.getTimeZone(zone));
        // Each stored time must read back as that clock time today in this zone, and now must fall
        // within the day starting at local midnight; the time is passed as the failure message.
        for (String time : new String[]{"00:00", "07:30", "23:59"}) {
            String[] hm = time.split(":");
            Calendar stored;
            try {
                stored = DBModelUtils.dbTimeToCalendar(time);
            } catch (java.text.ParseException e) {
                throw new AssertionError(e);
            }
            assertEquals(time, stored.getTimeInMillis(),
                    CalendarUtils.newCalendarAtTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1])).getTimeInMillis());
        }
        long midnight = CalendarUtils.newCalendarAtTime(0, 0).getTimeInMillis();
        long now = CalendarUtils.nowTime().getTimeInMillis();
        assertTrue(now >= midnight && now < midnight + 24 * HOUR);
    }

    @Test
    public void nowAndStoredTimesShareTheDayWestAndEastOfUtc() {
        // New York is behind UTC and Shanghai ahead, so both directions of offset are covered.
        storedTimeIsTodayInThisZone("America/New_York");
        storedTimeIsTodayInThisZone("Asia/Shanghai");
    }

    @Test
    public void rangeAroundNowIsDrawnWestOfUtc() {
        useZone(TimeZone.getTimeZone("America/New_York"));
        // Repeats two of the range cases with the clock read west of UTC.
        long inside = scheduledOverlay("inside", false, inHours(-2), inHours(2));
        scheduledOverlay("wrapping, hidden", false, inHours(1), inHours(-1));
        Map<Long, OverlayShape> shapes = drawn(1);
        assertEquals(1, shapes.size());
        assertTrue(shapes.containsKey(inside));
    }

    @Test
    public void earlyMorningTimeSurvivesRecreationEastOfUtc() {
        useZone(TimeZone.getTimeZone("Asia/Shanghai"));
        long id = insertOverlay("Morning", true, 0);
        // In Shanghai, 07:30 local is on the previous day in UTC; both the label after recreation
        // and the stored value after back must still be 07:30.
        new OverlaysDBService(db()).updateOverlaySettings(id, false, "07:30", "09:00");
        startMain();
        recreateMain();
        clickInRow(R.id.overlaysRecycler, 0, R.id.settingsBtn);
        String shown = ((TextView) main.findViewById(R.id.activationTimeLab)).getText().toString();
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(CalendarUtils.newCalendarAtTime(7, 30).getTime()), shown);
        main.onBackPressed();
        idle();
        assertEquals("07:30", new OverlaysDBService(db()).getOverlayById(id).getActivationTime());
    }
}
