/*
 * Parses an XML stream with the platform DOM parser, gathers each item element's name attribute
 * and trimmed text into config, then hands the recognised names to AppConfig setters. A parse
 * failure prints the stack trace and returns, leaving config and AppConfig as they were.
 */
package com.garrador.config;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads garrador_config.xml: {@code <item name="...">value</item>} entries, applied to AppConfig.
 */
public class ConfigLoader {
    private static final ConfigLoader instance = new ConfigLoader();
    /** the entries last loaded, null when none */
    public Map<String, String> config;

    public static ConfigLoader getInstance() {
        return instance;
    }

    public void load(InputStream is) {
        try {
            NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
                    .getElementsByTagName("item");
            // A new map per successful parse replaces the earlier entries; a repeated name keeps
            // its last value.
            config = new HashMap<>();
            for (int i = 0; i < items.getLength(); i++) {
                Element e = (Element) items.item(i);
                // getElementsByTagName matches items at any depth; an item without a name
                // attribute gets the empty key, which no case matches.
                config.put(e.getAttribute("name"), e.getTextContent().trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // HashMap order is unspecified, and the integer parses sit outside the try, so a
        // non-numeric value throws NumberFormatException after an arbitrary subset of entries was
        // applied.
        for (Map.Entry<String, String> e : config.entrySet()) {
            String v = e.getValue();
            switch (e.getKey()) {
                case "queueSize": AppConfig.setQueueSize(Integer.parseInt(v)); break;
                case "actionFrameCount": AppConfig.setActionFrameCount(Integer.parseInt(v)); break;
                case "actionList": AppConfig.setActionList(v); break;
                case "actionNum": AppConfig.setActionNum(v); break;
                // parseBoolean is true only for "true" in any case, so "yes" or "1" sets false.
                case "randomOrder": AppConfig.setRandomOrder(Boolean.parseBoolean(v)); break;
                case "level": AppConfig.setLevel(Integer.parseInt(v)); break;
                case "prepareCheck": AppConfig.setPrepareCheck(Boolean.parseBoolean(v)); break;
                case "continuous": AppConfig.setContinuous(Boolean.parseBoolean(v)); break;
                case "secureMode": AppConfig.setSecureMode(Boolean.parseBoolean(v)); break;
                case "sound": AppConfig.setSoundEnabled(Boolean.parseBoolean(v)); break;
                case "encrypt": AppConfig.setEncryptEnabled(Boolean.parseBoolean(v)); break;
                case "saveToGallery": AppConfig.setSaveToGallery(Boolean.parseBoolean(v)); break;
                case "crop": AppConfig.setCropEnabled(Boolean.parseBoolean(v)); break;
                case "cropSize": AppConfig.setCropSize(v); break;
                case "cropRect": AppConfig.setCropRect(v); break;
                default: break;
            }
        }
    }
}
