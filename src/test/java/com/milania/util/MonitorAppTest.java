/*
 * Each test clears the local apps and device folders and starts an in-process FTP server with an
 * empty root and the configured account. The tests then place packages of chosen age and size on
 * the server and run a MonitorApp job or a direct FtpApacheDownFile download. They check three
 * things: the newest package with the right prefix arrives byte for byte and is the device
 * folder's only entry, even over an older build; a job with no matching package fails; and a
 * download removes install.txt but keeps a local package of the same size.
 */
package com.milania.util;

import static com.milania.file.Dom4jXml.getFTPValue;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;
import java.util.stream.Stream;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Runs MonitorApp against an in-process FTP server on the settings' port, with the device
 * stand-ins of stubs/ on PATH (see the surefire settings in pom.xml).
 */
public class MonitorAppTest {
    /**
     * Milliseconds in a day, used to backdate server files.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final File APPS = new File(System.getProperty("user.dir"), "apps");
    /**
     * STUB_DEVICE_DIR must be set, or the class fails to initialise.
     */
    private static final File DEVICE = new File(System.getenv("STUB_DEVICE_DIR"));
    private UnixFakeFileSystem fileSystem;
    private FakeFtpServer server;

    @BeforeMethod
    public void startServer() throws IOException {
        // Clearing both folders keeps earlier downloads and installs from satisfying later checks.
        delete(APPS);
        delete(DEVICE);
        fileSystem = new UnixFakeFileSystem();
        server = new FakeFtpServer();
        fileSystem.add(new DirectoryEntry("/"));
        // These are the same ftp settings that download() hands to FtpApacheDownFile, so that
        // client reaches this server.
        server.setServerControlPort(Integer.parseInt(getFTPValue("medplusAndroidFtpPort")));
        server.addUserAccount(new UserAccount(getFTPValue("medplusAndroidFtpUser"), getFTPValue("medplusAndroidFtpPass"), "/"));
        server.setFileSystem(fileSystem);
        server.start();
    }

    @AfterMethod
    public void stopServer() {
        server.stop();
    }

    @Test
    public void androidInstallsNewestPackageThenReinstalls() throws IOException {
        installsNewestPackage("Medplus_Android_test_", ".apk", "adb", () -> new MonitorApp().monitorMedplusAndroidApp());
    }

    @Test
    public void androidFailsWhenNoPackageMatches() {
        addPackage("Medplus_Android_test_1.apk", 1, 100);
        // The only package carries the Medplus Android prefix, so the Milania Android job finds no
        // match and must fail an assertion.
        AssertionError error = expectThrows(AssertionError.class, () -> new MonitorApp().monitorMilaniaAndroidApp());
        assertTrue(error.getMessage().startsWith("APP安装失败，请检查后再试！"));
    }

    @Test
    public void iosInstallsNewestPackage() throws IOException {
        installsNewestPackage("Medplus_iOS_test_", ".ipa", "ios", () -> new MonitorApp().f());
    }

    /**
     * Runs job on an empty device, then on one holding an older build (adb reports it exists; the
     * iOS job uninstalls it first). Both times the newest matching package must end up installed.
     */
    private void installsNewestPackage(String prefix, String suffix, String device, Runnable job) throws IOException {
        // With the Android arguments the packages are Medplus_Android_test_1.apk (3 days old),
        // Medplus_Android_test_2.apk (1 day old) and Milania_Other_test_3.apk (today); the third
        // is the newest but has the wrong prefix, so the job must pick the second.
        String newestName = prefix + "2" + suffix;
        addPackage(prefix + "1" + suffix, 3, 100);
        byte[] newest = addPackage(newestName, 1, 3000);
        addPackage("Milania_Other_test_3" + suffix, 0, 50);
        job.run();
        assertEquals(Files.readAllBytes(new File(APPS, newestName).toPath()), newest);
        assertEquals(new File(DEVICE, device).list(), new String[] {newestName});

        // Renaming the installed file leaves an older build on the device; the second run must
        // still end with only the newest name.
        new File(DEVICE, device + "/" + newestName).renameTo(new File(DEVICE, device + "/old" + suffix));
        job.run();
        assertEquals(new File(DEVICE, device).list(), new String[] {newestName});
    }

    @Test
    public void downloadClearsTxtAndSkipsPackageAlreadyThere() throws IOException {
        byte[] remote = addPackage("Medplus_Android_test_2.apk", 1, 300);
        File txt = new File(APPS, "install.txt");
        APPS.mkdirs();
        Files.write(txt.toPath(), new byte[] {1});
        download();
        assertFalse(txt.exists());
        File local = new File(APPS, "Medplus_Android_test_2.apk");
        assertEquals(Files.readAllBytes(local.toPath()), remote);

        // This file has the same length but different bytes, and the second download keeps it, so
        // the skip is decided by size, not content.
        byte[] sameSize = new byte[remote.length];
        Files.write(local.toPath(), sameSize);
        download();
        assertEquals(Files.readAllBytes(local.toPath()), sameSize);
    }

    private void download() {
        FtpApacheDownFile ftp = new FtpApacheDownFile();
        ftp.connFtp(getFTPValue("medplusAndroidFtpIp"), Integer.parseInt(getFTPValue("medplusAndroidFtpPort")),
                getFTPValue("medplusAndroidFtpUser"), getFTPValue("medplusAndroidFtpPass"),
                getFTPValue("medplusAndroidRemotePath"), getFTPValue("medplusAndroidTag"),
                getFTPValue("medplusAndroidLine"));
        ftp.downFile(APPS.getPath() + "/", "Medplus");
    }

    private byte[] addPackage(String name, int daysAgo, int size) {
        byte[] bytes = new byte[size];
        // Seeding the generator with the size makes each package's content repeatable.
        new Random(size).nextBytes(bytes);
        FileEntry entry = new FileEntry("/" + name);
        entry.setContents(bytes);
        // The int daysAgo is widened by the long DAY, so 3 days gives 259,200,000 ms without int
        // overflow.
        entry.setLastModified(new Date(System.currentTimeMillis() - daysAgo * DAY));
        fileSystem.add(entry);
        return bytes;
    }

    private static void delete(File dir) throws IOException {
        if (dir.exists()) {
            try (Stream<File> files = Files.walk(dir.toPath()).map(p -> p.toFile())) {
                // Reverse path order puts children before their parents, so each folder is empty
                // when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(File::delete);
            }
        }
    }
}
