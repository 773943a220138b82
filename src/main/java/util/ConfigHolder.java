package util;

/**
 * 设置的持有者，读到 comprehensive_set 时创建一次
 */
public class ConfigHolder {
    public static ConfigHolder instance;
}
