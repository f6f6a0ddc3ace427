/*
 * Whitelist keeps its entries in preferences. Each test changes one instance and then builds a new
 * Whitelist from the context to show the change was stored. Entries are looked up by package name
 * or by match. An old whitelisted_apps list is moved into the new store when a Whitelist loads.
 */
package com.lanrorex.antispy;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import com.lanrorex.antispy.module.whitelist.Whitelist;
import com.lanrorex.antispy.signature.scan.match.AppMatch;
import com.lanrorex.antispy.signature.scan.match.FileMatch;
import com.lanrorex.antispy.signature.scan.match.Match;
import com.lanrorex.antispy.utility.TinyDB;

import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.Set;

public class WhitelistTest extends AppTestBase {
    @Test
    public void addRemoveAndReload() throws Exception {
        // The app is installed because entries for missing apps are dropped on load, as gone.app
        // shows below.
        install("w.app", new byte[1]);
        Match file = new Match(new FileMatch(new File("/sdcard/w.bin")));
        Whitelist list = new Whitelist(context);
        list.add(new Match(new AppMatch("w.app")));
        list.add(file);
        assertTrue(list.contains("w.app") && list.contains(file));
        assertFalse(list.contains("other.app"));
        list = new Whitelist(context);
        assertTrue(list.contains("w.app") && list.contains(file));
        list.remove("w.app");
        assertFalse(list.contains("w.app"));
        // getBoth holds app and file ids together. After w.app is removed, only the file's id is
        // left.
        assertEquals(Set.of(file.getId()), Set.copyOf(new Whitelist(context).getBoth()));
        list.remove(file.getId());
        assertTrue(new Whitelist(context).getBoth().isEmpty());
    }

    @Test
    public void legacyPackageListMigrates() throws Exception {
        install("old.app", new byte[1]);
        // gone.app is not installed, so migration drops it. The old key is then deleted, and a
        // second load still finds old.app.
        new TinyDB(context).putListObject("whitelisted_apps", List.of("old.app", "gone.app"));
        Whitelist list = new Whitelist(context);
        assertEquals(Set.of("old.app"), list.getApps().keySet());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("whitelisted_apps"));
        assertEquals(Set.of("old.app"), new Whitelist(context).getApps().keySet());
    }
}
