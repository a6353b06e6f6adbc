/*
 * Every lookup parses config.xml from the classpath again and returns the trimmed text of a child
 * element, taken either from the root or from its dataBase or ftp element.
 */
package com.milania.file;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads the settings file config.xml from the classpath with dom4j.
 */
public class Dom4jXml {

    /** 1 selects the line settings, 2 the test settings. */
    public static int getContext() {
        // A missing or non-numeric context element ends in NumberFormatException.
        return Integer.parseInt(getValue("context"));
    }

    public static String getDataBaseValue(String key) {
        // A missing key gives null.
        return getRoot().element("dataBase").elementTextTrim(key);
    }

    public static String getFTPValue(String key) {
        return getRoot().element("ftp").elementTextTrim(key);
    }

    public static String getValue(String key) {
        return getRoot().elementTextTrim(key);
    }

    private static Element getRoot() {
        try (InputStream in = Dom4jXml.class.getResourceAsStream("/config.xml")) {
            return new SAXReader().read(in).getRootElement();
        } catch (DocumentException | IOException e) {
            // Checked parse and stream errors become unchecked, so callers declare nothing.
            throw new IllegalStateException("读取配置文件config.xml失败", e);
        }
    }
}
