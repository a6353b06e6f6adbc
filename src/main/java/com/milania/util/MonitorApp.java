/*
 * Before UI tests, fetches the newest app package for one of four product and platform pairs from
 * an FTP server into user.dir/apps/ and installs it on a device. Each public monitor method reads
 * seven FTP settings by key and runs connFtp then downFile on the shared FtpApacheDownFile. It
 * then installs the file named in that object's fileName field with ideviceinstaller or adb.
 * Installs run as external processes whose merged output is read whole and searched for marker
 * substrings to decide success.
 */
package com.milania.util;

import static com.milania.file.Dom4jXml.getFTPValue;
import static com.milania.file.Dom4jXml.getValue;

import com.runtime.listener.AssertionListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Listeners;
import org.testng.annotations.Test;

/**
 * UI自动化测试前下载App
 */
@Listeners(AssertionListener.class)
public class MonitorApp {
    private static final Logger LOG = Logger.getLogger(MonitorApp.class);
    private String path = System.getProperty("user.dir");
    /**
     * Keeps the chosen file name between monitorApp and the install step, so both must run on the
     * same instance.
     */
    private FtpApacheDownFile ftpDownFile = new FtpApacheDownFile();

    public MonitorApp() {
        // The trailing slash lets the file name be appended directly, e.g. user.dir /work gives
        // /work/apps/app.ipa.
        this.path += "/apps/";
    }

    @BeforeClass
    private void setup(){
        LOG.info("-------------------------  FTP服务器下载App  -------------------------");
    }

    @AfterClass
    private void tearDown() {
        LOG.info("-------------------------  已完成: FTP服务器下载App  -------------------------\n\n\n");
    }

    @Test
    public void f () {
        // Uses a fresh instance rather than this one and runs only the medplus iOS flow.
        MonitorApp monitor = new MonitorApp();
        monitor.monitorMedplusIOSApp();
    }

    public void monitorMilaniaIOSApp() {
        // Integer.parseInt throws NumberFormatException if the port setting is not a whole number,
        // before any connection is tried.
        monitorApp(getFTPValue("iOSFtpIp"),
                Integer.parseInt(getFTPValue("iOSFtpPort")),
                getFTPValue("iOSFtpUser"),
                getFTPValue("iOSFtpPass"),
                getFTPValue("iOSRemotePath"),
                getFTPValue("iOSTag"),
                getFTPValue("iOSLine"));
        // Install runs whether or not downFile fetched a new package, using the name connFtp
        // chose.
        installIOSApp();
    }

    public void monitorMedplusIOSApp() {
        monitorApp(getFTPValue("medplusIOSFtpIp"),
                Integer.parseInt(getFTPValue("medplusIOSFtpPort")),
                getFTPValue("medplusIOSFtpUser"),
                getFTPValue("medplusIOSFtpPass"),
                getFTPValue("medplusIOSRemotePath"),
                getFTPValue("medplusIOSTag"),
                getFTPValue("medplusIOSLine"));
        installIOSApp();
    }

    public void monitorMilaniaAndroidApp() {
        monitorApp(getFTPValue("androidFtpIp"),
                Integer.parseInt(getFTPValue("androidFtpPort")),
                getFTPValue("androidFtpUser"),
                getFTPValue("androidFtpPass"),
                getFTPValue("androidRemotePath"),
                getFTPValue("androidTag"),
                getFTPValue("androidLine"));
        installAndroidApp();
    }

    public void monitorMedplusAndroidApp() {
        monitorApp(getFTPValue("medplusAndroidFtpIp"),
                Integer.parseInt(getFTPValue("medplusAndroidFtpPort")),
                getFTPValue("medplusAndroidFtpUser"),
                getFTPValue("medplusAndroidFtpPass"),
                getFTPValue("medplusAndroidRemotePath"),
                getFTPValue("medplusAndroidTag"),
                getFTPValue("medplusAndroidLine"));
        installAndroidApp();
    }

    private void monitorApp(String ip, int port, String user, String pass, String remotePath, String tag, String line) {
        LOG.info("\n\n--------------- FTP服务器下载App ---------------");
        ftpDownFile.connFtp(ip, port, user, pass, remotePath, tag, line);
        LOG.info("开始下载测试安装包");
        // The product value only labels downFile's printed messages.
        ftpDownFile.downFile(path, getValue("product"));
    }

    private void installIOSApp(){
        LOG.info("开始安装App: " + ftpDownFile.fileName);
        //卸载应用
        String[] uninstall = {"ideviceinstaller", "-U", getValue("appPackage")};
        //安装应用
        String[] install = {"ideviceinstaller", "-u", getValue("udid"), "-i", path + ftpDownFile.fileName};
        // Uninstall runs first; install runs after it whether or not an app was there to remove.
        // Standard output and standard error are read together.
        BufferedReader reader = new BufferedReader(new InputStreamReader(command(uninstall).getInputStream()));
        if(assertResponse(bufferResponse(reader), "Complete")) {
            LOG.info("应用卸载成功");
        }
        reader = new BufferedReader(new InputStreamReader(command(install).getInputStream()));
        if(assertResponse(bufferResponse(reader), "Complete")) {
            LOG.info("安装成功");
        } else {
            LOG.error("安装失败");
        }
        Utils.sleep(5.0);
    }

    private void installAndroidApp() {
        LOG.info("开始安装App: " + ftpDownFile.fileName);
        //安装应用
        String[] install = {"adb", "install", path + ftpDownFile.fileName};
        //卸载应用
        String[] uninstall = {"adb", "uninstall", getValue("appPackage")};
        // The output is buffered once and every check below reads that same buffer.
        BufferedReader reader = new BufferedReader(new InputStreamReader(command(install).getInputStream()));
        StringBuffer buffer = bufferResponse(reader);
        // Order matters: output holding "Success" counts as installed before the failure texts are
        // checked. Already-installed triggers one uninstall and one reinstall, and "error:" or any
        // other "Failure" fails the test. Any other output passes without logging a result.
        if(assertResponse(buffer, "Success")) {
            LOG.info("应用安装成功");
        }else if(assertResponse(buffer, "Failure [INSTALL_FAILED_ALREADY_EXISTS]")) {
            LOG.info("App已存在，需要先卸载");
            reader = new BufferedReader(new InputStreamReader(command(uninstall).getInputStream()));
            // Reinstall runs only after an uninstall whose output contains "Success".
            if(assertResponse(bufferResponse(reader), "Success")){
                LOG.info("卸载成功");
                reader = new BufferedReader(new InputStreamReader(command(install).getInputStream()));
                if(assertResponse(bufferResponse(reader), "Success")){
                    LOG.info("应用安装成功");
                }
            }
        }else if(assertResponse(buffer, "error:") || assertResponse(buffer, "Failure")){
            LOG.error("应用安装失败");
            // assertEquals(false, true, ...) always fails, throwing AssertionError with this
            // message.
            Assert.assertEquals(false, true, "APP安装失败，请检查后再试！");
        }
        Utils.sleep(5.0);
    }

    /**
     * Reads until the process closes its output, so it waits for the command to finish. Lines are
     * joined with no separator between them, and whatever was read is returned even after an
     * IOException.
     */
    private StringBuffer bufferResponse(BufferedReader reader) {
        StringBuffer buffer = new StringBuffer();
        String line  = "";
        try {
            while((line = reader.readLine()) != null){
                buffer.append(line);
            }
            reader.close();
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Plain, case-sensitive substring test on the joined output.
     */
    private boolean assertResponse(StringBuffer buffer, String tag) {
        if(buffer.indexOf(tag) != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the program can't be started, e.g. the tool is not on the PATH; the
     * process is not waited for here, only its output is read later.
     */
    private static Process command(String... command) {
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  process;
    }
}
