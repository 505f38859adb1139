package com.elronex.mhfu;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Makes game files for the tests: a small PSP disc image, a decrypted EBOOT candidate, fonts. */
final class GameFiles {
    private GameFiles() {}

    /** A disc image: the volume descriptor (with "PSP GAME" when psp) and a root directory
     *  holding UMD_DATA.BIN with the given disc id. */
    static File iso(File dir, String name, boolean psp, String discId) throws IOException {
        ByteBuffer img = ByteBuffer.allocate(20 * 2048).order(ByteOrder.LITTLE_ENDIAN);
        img.position(16 * 2048);
        img.put((byte) 1).put("CD001".getBytes(StandardCharsets.US_ASCII)).put((byte) 1);
        img.position(16 * 2048 + 8);
        img.put((psp ? "PSP GAME" : "LINUX   ").getBytes(StandardCharsets.US_ASCII));
        byte[] umd = (discId + "|0001|G").getBytes(StandardCharsets.US_ASCII);
        record(img, 16 * 2048 + 156, "\0", 18, 2048);
        int at = 18 * 2048;
        at += record(img, at, "\0", 18, 2048);
        at += record(img, at, "\1", 18, 2048);
        record(img, at, "UMD_DATA.BIN;1", 19, umd.length);
        img.position(19 * 2048);
        img.put(umd);
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), img.array());
        return f;
    }

    /** A directory record at at; returns its length. */
    private static int record(ByteBuffer img, int at, String id, int lba, int size) {
        int len = 33 + id.length() + (id.length() % 2 == 0 ? 1 : 0);
        img.put(at, (byte) len);
        img.putInt(at + 2, lba);
        img.putInt(at + 10, size);
        img.put(at + 32, (byte) id.length());
        for (int i = 0; i < id.length(); i++)
            img.put(at + 33 + i, (byte) id.charAt(i));
        return len;
    }

    /** A decrypted EBOOT candidate: an ELF of the given size holding the module name. */
    static File eboot(File dir, String name, long size) throws IOException {
        byte[] data = new byte[(int) size];
        data[0] = 0x7f;
        data[1] = 'E';
        data[2] = 'L';
        data[3] = 'F';
        byte[] module = "MonsterHunterPortable2ndG".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(module, 0, data, 4096, module.length);
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Writes text to f, with the given last-modified time. */
    static File write(File f, String text, long time) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        f.setLastModified(time);
        return f;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The whole set: the disc, the region's EBOOT and a font. */
    static File folder(File dir) throws IOException {
        iso(dir, "mhfu.iso", true, BuildConfig.GAME_ID_DASH);
        eboot(dir, BuildConfig.GAME_ID + "_EBOOT.BIN", BuildConfig.EBOOT_SIZE);
        Files.write(new File(dir, "ltn0.pgf").toPath(), new byte[] {'P', 'G', 'F'});
        return dir;
    }
}
