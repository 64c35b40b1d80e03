package org.lorlerix.agent.hash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.lorlerix.agent.api.model.DependencyType;

/**
 * SHA-1 checksums of files, and of a dependency's name, version and type for dependencies that
 * have no file.
 */
public class HashCalculator {

    public String calculateSHA1(File file) throws IOException {
        MessageDigest digest = sha1();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    /**
     * The SHA-1 of "name_version_TYPE"; the same three values always give the same checksum.
     */
    public String calculateSha1ByNameVersionAndType(String name, String version, DependencyType dependencyType) {
        String text = name + "_" + version + "_" + dependencyType.name();
        return toHex(sha1().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
