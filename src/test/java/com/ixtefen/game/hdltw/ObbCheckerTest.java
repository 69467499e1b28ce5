/*
 * Checks how ObbChecker judges the expansion files in the external-storage obb folder against the
 * keys and useObb flag of a settings file under the package code path. Each test writes that
 * settings file and expansion files whose tail MD5 it computes itself, then asserts what
 * CheckObbValid or IsUseObb returns. setUp clears the static s_inited flag and remounts storage so
 * no test inherits another's state.
 */
package com.ixtefen.game.hdltw;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObbCheckerTest {
    static final String MAIN = "main.88282832.com.ixtefen.game.hdltw.obb";
    static final String PATCH = "patch.88282832.com.ixtefen.game.hdltw.obb";

    File codeDir;
    File obbDir;
    Context context;

    @Before
    public void setUp() throws Exception {
        // The flag is static and IsUseObb keeps its first answer, so without this reset an earlier
        // test's useObb value would leak in.
        ObbChecker.s_inited = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.ixtefen.game.hdltw");
        obbDir.mkdirs();
        codeDir = Files.createTempDirectory("code").toFile();
        // the hotfix settings file lies under the package code path
        context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageCodePath() {
                return codeDir.getPath();
            }
        };
    }

    void settings(boolean useObb, String... md5Keys) throws Exception {
        hotfixSettings(codeDir, useObb, md5Keys);
    }

    /** Writes the hotfix settings file that ObbChecker reads first, under the given package code path. */
    static void hotfixSettings(File codeDir, boolean useObb, String... md5Keys) throws Exception {
        StringBuilder xml = new StringBuilder("<resources><bool name=\"useObb\">" + useObb + "</bool>");
        for (String key : md5Keys) {
            xml.append("<string name=\"").append(key).append("\">ok</string>");
        }
        File file = new File(codeDir, "assets/bin/Data/settings.xml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), xml.append("</resources>").toString());
    }

    /** Writes an expansion file larger than the hashed tail, whose tail MD5 starts with a zero digit; returns that MD5. */
    String obbFile(String name, byte fill) throws Exception {
        byte[] data = new byte[70000];
        Arrays.fill(data, fill);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        String hex;
        // Only the last byte changes per try, so the search ends at the first byte value whose hex
        // digest begins with 0; digest() also resets md5 for the next try.
        for (int i = 0; ; i++) {
            data[data.length - 1] = (byte) i;
            // The digest covers the last 64 * 1024 + 22 = 65558 of the 70000 bytes, so the first
            // 4442 bytes lie outside it.
            md5.update(data, data.length - (64 * 1024 + 22), 64 * 1024 + 22);
            // %032x zero-pads the unsigned value to 32 hex digits, so the leading 0 the loop looks
            // for stays in the key.
            hex = String.format("%032x", new BigInteger(1, md5.digest()));
            if (hex.startsWith("0")) {
                break;
            }
        }
        Files.write(new File(obbDir, name).toPath(), data);
        return hex;
    }

    @Test
    public void missingOrUnlistedObbFails() throws Exception {
        settings(true);
        assertFalse(ObbChecker.CheckObbValid(context));
        // an expansion path that exists but can't be listed holds no files
        assertTrue(obbDir.delete() && obbDir.createNewFile());
        assertFalse(ObbChecker.CheckObbValid(context));
        assertTrue(obbDir.delete() && obbDir.mkdir());
        obbFile(MAIN, (byte) 1);
        // The file exists now, but its tail MD5 is not among the settings keys.
        assertFalse(ObbChecker.CheckObbValid(context));
        // Once storage is not mounted the check fails even though the file's MD5 is listed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        settings(true, obbFile(MAIN, (byte) 1));
        assertFalse(ObbChecker.CheckObbValid(context));
    }

    @Test
    public void everyObbFileNeedsItsTailMd5Listed() throws Exception {
        String main = obbFile(MAIN, (byte) 1);
        settings(true, main);
        assertTrue(ObbChecker.CheckObbValid(context));
        String patch = obbFile(PATCH, (byte) 2);
        // A second file with an unlisted MD5 makes the whole set fail, though the main file is
        // still listed.
        assertFalse(ObbChecker.CheckObbValid(context));
        settings(true, main, patch);
        assertTrue(ObbChecker.CheckObbValid(context));
    }

    @Test
    public void obbWithALongerNameIsRenamedThenChecked() throws Exception {
        settings(true, obbFile("old_" + MAIN, (byte) 3));
        assertTrue(ObbChecker.CheckObbValid(context));
        assertTrue(new File(obbDir, MAIN).isFile());
        assertFalse(new File(obbDir, "old_" + MAIN).exists());
    }

    @Test
    public void isUseObbReadsTheSettingsOnce() throws Exception {
        settings(true);
        assertTrue(ObbChecker.IsUseObb(context));
        // Rewriting the settings leaves IsUseObb unchanged until CheckObbValid runs, which is
        // expected to read the file again.
        settings(false);
        assertTrue(ObbChecker.IsUseObb(context));
        assertTrue(ObbChecker.CheckObbValid(context));
        assertFalse(ObbChecker.IsUseObb(context));
    }
}
