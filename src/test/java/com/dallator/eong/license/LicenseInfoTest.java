package com.dallator.eong.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eong.Editor;
import com.dallator.eong.TestEditors;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence check stays in force: no key is valid, not even one signed with a key pair whose
 * public half lies on the class path (without a key: ApiJobsTest's start in demo mode).
 */
class LicenseInfoTest {

    @TempDir
    File codeBase;

    @Test
    void keySignedWithPublicKeyOnClassPathIsRejected() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("A|B|C|D|1|3".getBytes(StandardCharsets.UTF_8));
        Files.writeString(new File(codeBase, "key.xml").toPath(),
            "<license><licensee>A</licensee><company>B</company><address>C</address><country>D</country>"
            + "<serial>1</serial><type>3</type><signature>" + Base64.getEncoder().encodeToString(signer.sign())
            + "</signature></license>");
        // com/dallator/eong/license/license.der on the class path, where a public key was looked up
        Path publicKey = Path.of(LicenseInfoTest.class.getResource("LicenseInfoTest.class").toURI())
            .resolveSibling("license.der");
        Files.write(publicKey, pair.getPublic().getEncoded());
        try {
            Editor editor = TestEditors.create(codeBase);
            LicenseInfo license = new LicenseInfo("key.xml", editor);
            assertFalse(license.isValid());
            assertEquals(LicenseInfo.UNLICENSED, license.getLevel());
            assertEquals("", license.getLicenseeName());
            assertTrue(license.getMessage().contains("public key"), license.getMessage());
        } finally {
            Files.delete(publicKey);
        }
    }
}
