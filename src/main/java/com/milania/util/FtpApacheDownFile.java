/*
 * Finds the newest file on an FTP server whose name contains two given substrings, and downloads
 * it into a local folder unless a file with that name and size is already there. connFtp must run
 * first: it logs in, picks the file, stores its name, time and size in instance fields, and leaves
 * the client connected. downFile then reads those fields, fetches over the same client and ends
 * the session in either branch.
 */
package com.milania.util;

import com.milania.file.DelMoveFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpApacheDownFile {

    /**
     * One client per instance; connFtp opens the session and downFile closes it, so each download
     * needs a fresh connFtp call.
     */
    protected FTPClient ftpClient = new FTPClient();
    /** 最新文件名 */
    protected String fileName = null;
    /** 最新文件大小 */
    protected long fileSize = 0;
    /** 最新文件时间 */
    protected Date fileDate = null;
    protected SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public void connFtp(String url, int port, String username, String password, String remotePath, String tag, String line) {
        Map<String, Date> map = new HashMap<>();
        String encoding = System.getProperty("file.encoding");
        // Cleared first so a run that finds no match, or fails, leaves no earlier name for
        // downFile.
        fileName = null;
        try {
            ftpClient.setControlEncoding(encoding);
            ftpClient.connect(url, port);
            ftpClient.login(username, password);
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            // getReplyCode gives the reply to the last command sent, here the file-type change;
            // anything but a 2xx reply disconnects and returns with fileName null.
            int reply = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
                System.err.println("FTP拒绝连接");
                return;
            }
            ftpClient.changeWorkingDirectory(new String(remotePath.getBytes(encoding), "iso-8859-1"));
            FTPFile[] remoteFiles = ftpClient.listFiles();
            //筛选有效安装包
            for (FTPFile f : remoteFiles) {
                // A name must contain both substrings; e.g. tag "beta" and line "prod" keep
                // "app-beta-prod.apk" but drop "app-beta-test.apk".
                if (f.getName().contains(tag) && f.getName().contains(line)) {
                    map.put(f.getName(), f.getTimestamp().getTime());
                }
            }
            //获取最新日期安装包
            try {
                // Only files stamped after this date can win. With none, fileDate stays at this
                // date and fileName stays null. Equal timestamps go to whichever entry the HashMap
                // yields first.
                fileDate = format.parse("1997-01-01 00:00:00");
                for (String key : map.keySet()) {
                    if (map.get(key).getTime() > fileDate.getTime()){
                        fileDate = map.get(key);
                        fileName = key;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The size comes from the listing entry of the chosen name; when fileName is null
            // nothing matches and fileSize is not touched.
            for (FTPFile f : remoteFiles) {
                if (f.getName().equals(fileName)) {
                    fileSize = f.getSize();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void downFile(String path, String projectName) {
        // path is joined to fileName by plain concatenation, so it must end with a separator.
        File file = new File(path);
        file.mkdirs();
        File[] files = file.listFiles();
        boolean isExist = false;
        if (files != null) {
            for (File f : files) {
                // Every non-matching entry scanned before a match calls delFile, so it can run
                // several times in one scan.
                if(f.getName().equals(fileName) && (f.length() == fileSize)) {
                    System.out.println(projectName + "没有新安装包！");
                    isExist = true;
                    break;
                } else {
                    //清除本地txt文件
                    new DelMoveFile().delFile(path, "txt");
                }
            }
        }
        if(!isExist){
            System.out.println(projectName + "新包名称：" + fileName);
            System.out.println(projectName + "打包时间：" + format.format(fileDate));
            File localFile = new File(path + fileName);
            // retrieveFile returns true only when the whole transfer completed; done decides below
            // whether the local file is kept.
            boolean done = false;
            try (OutputStream out = new FileOutputStream(localFile)) {
                //将远程文件内容存储到指定文件中
                done = ftpClient.retrieveFile(fileName , out);
                ftpClient.logout();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Disconnects even when retrieveFile or logout threw, so the client is free for
                // the next connFtp.
                if (ftpClient.isConnected()) {
                    try {
                        ftpClient.disconnect();
                    } catch (IOException ioe) {
                    }
                }
            }
            // A failed or cut-off download is removed, so that it is not installed.
            if (!done) {
                localFile.delete();
            }
        } else {
            // Nothing is downloaded, but the session opened by connFtp is still ended here.
            try {
                ftpClient.logout();
                ftpClient.disconnect();
            } catch (IOException ioe) {
            }
        }
    }

}
