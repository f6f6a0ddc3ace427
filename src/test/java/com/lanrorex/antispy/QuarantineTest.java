/*
 * Covers Quarantine, which files matches by id into three groups by severity (threats, suspicious,
 * warnings) and derives a status from them. Each Quarantine loads saved entries in the background,
 * so load waits for fullyLoaded before returning. The predicate given at construction treats ids
 * starting with "white" as whitelisted. The tests cover the put and remove rules, the order of
 * detail items, reloading what an earlier instance saved, and moving data from older preference
 * keys.
 */
package com.lanrorex.antispy;

import static com.lanrorex.antispy.DeviceStatus.Status.*;
import static com.lanrorex.antispy.module.quarantine.AppQuarantine.*;
import static com.lanrorex.antispy.signature.scan.AI.Type.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanrorex.antispy.module.quarantine.Quarantine;
import com.lanrorex.antispy.signature.scan.AI;
import com.lanrorex.antispy.signature.scan.match.AppMatch;
import com.lanrorex.antispy.signature.scan.match.FileMatch;
import com.lanrorex.antispy.signature.scan.match.Match;
import com.lanrorex.antispy.utility.TinyDB;
import com.lanrorex.antispy.utility.adapter.DetailsAdapter;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class QuarantineTest extends AppTestBase {
    // ids starting with "white" count as whitelisted
    private Quarantine load() throws InterruptedException {
        Quarantine q = new Quarantine(context, m -> m.getId().startsWith("white"));
        waitFor(q::fullyLoaded);
        return q;
    }

    /**
     * Only the package and type are set; every other field keeps its default.
     */
    private static AppMatch am(String pkg, AI.Type type) {
        AppMatch m = new AppMatch(pkg);
        m.setType(type);
        return m;
    }

    private static Match app(String pkg, AI.Type type) {
        return new Match(am(pkg, type));
    }

    private static Match file(String path, AI.Type type) {
        FileMatch m = new FileMatch(new File(path));
        m.setType(type);
        return new Match(m);
    }

    @Test
    public void putSortsBySeverityAndSetsStatus() throws Exception {
        Quarantine q = load();
        assertTrue(q.put(file("/f/w", WARNING)));
        assertEquals(Warning, q.getStatus());
        assertTrue(q.put(app("a.s", SUSPICIOUS)));
        // The only app so far is suspicious, and the apps status is still Safe, so suspicious
        // items do not raise the status.
        assertEquals(Safe, q.getStatus(Quarantine.Type.Apps));
        assertTrue(q.put(app("a.m", MALWARE)));
        assertEquals(Threat, q.getStatus());
        assertEquals(Set.of("a.m"), q.getThreats().keySet());
        assertEquals(Set.of("a.s"), q.getSuspicious().keySet());
        assertEquals(Set.of("/f/w"), q.getWarnings().keySet());
        // put returns false for a whitelisted id and for a match equal to the stored one. A new
        // malware name under the same id counts as a change and replaces the entry.
        assertFalse(q.put(app("white.a", MALWARE)));
        assertFalse(q.put(app("a.m", MALWARE)));
        Match renamed = app("a.m", MALWARE);
        renamed.getAppMatch().setMalwareName("Trojan");
        assertTrue(q.put(renamed));
        assertEquals("Trojan", q.getThreats().get("a.m").getMalwareName());
        // Ids are unique across groups, so the replacement still leaves three entries.
        assertEquals(3, q.getAllSize());
        assertEquals(Set.of("a.m", "a.s", "/f/w"), q.getAll().keySet());
        // remove hands back the stored match itself. The status falls back to Warning from the
        // remaining file warning.
        assertSame(renamed, q.remove("a.m"));
        assertEquals(Warning, q.getStatus());
        q.remove("/f/w");
        assertEquals(Safe, q.getStatus());
        q.put(file("/f/m", MALWARE));
        // Clearing Files drops file matches of every severity, here the malware file, and keeps
        // the suspicious app.
        q.clear(Quarantine.Type.Files);
        assertEquals(Set.of("a.s"), q.getAll().keySet());
        assertEquals(Safe, q.getStatus());
        // A new hit on a known suspicious file keeps its quarantine copy.
        Match first = file("/f/s", SUSPICIOUS);
        first.getFileMatch().setQPath("/q/1");
        q.put(first);
        Match again = file("/f/s", SUSPICIOUS);
        again.getFileMatch().setMalwareName("Spy");
        assertTrue(q.put(again));
        assertEquals("Spy", q.getSuspicious().get("/f/s").getMalwareName());
        // The new name is taken from the later match, while the quarantine path of the earlier
        // entry is kept.
        assertEquals(new File("/q/1"), q.getSuspicious().get("/f/s").getFileMatch().getQFile());
    }

    @Test
    public void itemsRunFromAppThreatsToFileWarnings() throws Exception {
        Quarantine q = load();
        q.put(app(PKG_NEVER_SCANNED, WARNING));
        assertEquals(Warning, q.getStatus());
        for (Match m : new Match[]{file("/f/w", WARNING), app("a.w", WARNING), file("/f/s", SUSPICIOUS),
                file("/f/m", MALWARE), app("a.s", SUSPICIOUS), app("a.m", MALWARE), app(PKG_CLOUD_OUTDATED, WARNING)})
            q.put(m);
        List<String> ids = new ArrayList<>();
        for (DetailsAdapter.Items item : q.getItems()) ids.add(item.getMatch().getId());
        // setting warnings head the app warnings though one was put last
        assertEquals(List.of("a.m", "a.s", "/f/m", "/f/s", PKG_NEVER_SCANNED, PKG_CLOUD_OUTDATED, "a.w", "/f/w"), ids);
        // Index 5 is PKG_CLOUD_OUTDATED, which the items mark as a setting.
        assertTrue(q.getItems().get(5).isSetting());
    }

    @Test
    public void newQuarantineLoadsWhatWasSaved() throws Exception {
        // Saved app entries survive a reload only if the app is installed. gone.w is not installed
        // and is dropped.
        install("p.m", new byte[1]);
        Quarantine q = load();
        q.put(app("p.m", MALWARE));
        q.put(file("/f/s", SUSPICIOUS));
        q.put(file("/f/w", WARNING));
        q.put(app("gone.w", WARNING));
        // A second Quarantine on the same context reads what the first stored, with no explicit
        // save call in between.
        Quarantine loaded = load();
        assertEquals(Set.of("p.m"), loaded.getThreats().keySet());
        assertEquals(Set.of("/f/s"), loaded.getSuspicious().keySet());
        // the uninstalled app is left out
        assertEquals(Set.of("/f/w"), loaded.getWarnings().keySet());
        assertEquals(Threat, loaded.getStatus());
    }

    @Test
    public void oldKeysMoveToNewOnes() throws Exception {
        install("old.m", new byte[1]);
        install("old.w", new byte[1]);
        TinyDB db = new TinyDB(context);
        // The older format stored plain AppMatch lists under found_threats and found_warnings.
        // Loading moves the installed apps into the new groups and drops gone.m, which is not
        // installed.
        db.putListObject("found_threats", List.of(am("old.m", MALWARE), am("gone.m", MALWARE)));
        db.putListObject("found_warnings", List.of(am("old.w", WARNING)));
        Quarantine q = load();
        assertEquals(Set.of("old.m"), q.getThreats().keySet());
        assertEquals(Set.of("old.w"), q.getWarnings().keySet());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both old keys are deleted, so the migration does not run again.
        assertFalse(prefs.contains("found_threats") || prefs.contains("found_warnings"));
        // A further load finds the same two apps, so the migrated entries were stored in the new
        // form.
        assertEquals(Set.of("old.m", "old.w"), load().getAll().keySet());
    }
}
