package com.dallator.eong.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dallator.eong.Editor;
import com.dallator.eong.TestEditors;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence check stays in force: with a key that the issuer did not sign the editor is
 * unlicensed (without a key: ApiJobsTest's start in demo mode).
 */
class LicenseInfoTest {

    @TempDir
    File codeBase;

    @Test
    void unsignedKeyIsRejected() throws Exception {
        Files.writeString(new File(codeBase, "key.xml").toPath(),
            "<license><licensee>A</licensee><company>B</company><address>C</address><country>D</country>"
            + "<serial>1</serial><type>3</type><signature>AAAA</signature></license>");
        Editor editor = TestEditors.create(codeBase);
        LicenseInfo license = new LicenseInfo("key.xml", editor);
        assertFalse(license.isValid());
        assertEquals(LicenseInfo.UNLICENSED, license.getLevel());
        assertEquals("", license.getLicenseeName());
    }
}
