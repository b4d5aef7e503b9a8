package com.github.kr328.clash.banana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import com.github.kr328.clash.banana.utils.ChannelUtils;
import com.github.kr328.clash.design.store.UiStore;
import com.github.kr328.clash.util.ApplicationObserver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ChannelAndDayNightTest extends AppTestBase {
    private static byte[] zip(String comment) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write("dex".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            out.setComment(comment);
        }
        return bytes.toByteArray();
    }

    /** The zip with an APK signing block holding one id-value pair before its central directory. */
    private static byte[] signed(byte[] zip, int id, String value) {
        ByteBuffer in = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        int eocd = zip.length - 22;
        while (in.getInt(eocd) != 0x06054b50) eocd--;
        int directory = in.getInt(eocd + 16);
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        long size = 8 + 4 + text.length + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(size).putLong(4 + text.length).putInt(id).put(text)
                .putLong(size).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer out = ByteBuffer.allocate(zip.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        out.put(zip, 0, directory).put(block.array()).put(zip, directory, zip.length - directory);
        out.putInt(eocd + block.capacity() + 16, directory + block.capacity());
        return out.array();
    }

    private static String channelOf(byte[] apk) throws Exception {
        File file = File.createTempFile("app", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), apk);
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = file.getPath();
        MainScreenJobsTest.setChannelCache(null);
        String channel = ChannelUtils.getChannel();
        MainScreenJobsTest.setChannelCache(null);
        return channel;
    }

    @Test
    public void theSigningBlockEntryWinsThenTheZipCommentThenGoogle() throws Exception {
        assertEquals("huawei", channelOf(signed(zip("xiaomi"), -2012129793, " huawei ")));
        assertEquals("xiaomi", channelOf(signed(zip("xiaomi"), 0x7109871a, "signature")));
        assertEquals("xiaomi", channelOf(zip("xiaomi")));
        assertEquals("google", channelOf(zip("")));
    }

    @Test
    public void anotherDayNightModeRecreatesTheTrackedActivities() {
        LoginActivity login = launch(LoginActivity.class);
        new UiStore(login).setDarkMode(UiStore.DarkMode.ForceDark);
        login.onConfigurationChanged(new Configuration(login.getResources().getConfiguration()));
        waitFor("the new login screen", () -> ApplicationObserver.INSTANCE.getActivities().stream()
                .anyMatch(it -> it instanceof LoginActivity && it != login));
        assertTrue(login.isDestroyed() || login.isFinishing());
    }

    @Test
    public void theSameModeRecreatesNothing() {
        LoginActivity login = launch(LoginActivity.class);
        new UiStore(login).setDarkMode(UiStore.DarkMode.ForceLight);
        login.onConfigurationChanged(new Configuration(login.getResources().getConfiguration()));
        assertFalse(login.isDestroyed());
        assertEquals(1, ApplicationObserver.INSTANCE.getActivities().size());
    }
}
