/*
 * Holds independent static helpers: copying an asset out to a file once, splitting a log line into
 * comma-joined fields, pulling the base URL and the "m" query value from a video URL, and hex MD5
 * of a string. They share no state beyond the LOG_PATTERN constant.
 */
package ixdefen.sgfa.innz;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Common {

    /* 日志行格式：月-日，一个或多个空白，时:分:秒.毫秒，一个或多个空白，进程号，一个或多个空白，线程号，
      一个或多个空白，单个级别字母，一个或多个空白，非英文冒号的一个或多个字符（标签），一个英文冒号，一个或多个空白，其余内容 */
    private static final String LOG_PATTERN =  "(\\d{2}-\\d{2})\\s+(\\d{2}:\\d{2}:\\d{2}\\.\\d{3})\\s+(\\d+)\\s+(\\d+)\\s+([VDIWEFS])\\s+([^:]+?):\\s+(.*)";

    /**
     * 将资源文件复制到指定目录，并建立绝对路径
     *
     * @param assetManager assetManager
     * @param baseDirFile  目标目录
     * @param fileName     需要复制的资源文件
     * @return 复制完成后文件的绝对路径文件
     * @throws IOException 复制过程中出现的异常
     */
    public static File copyAssetToFile(AssetManager assetManager, File baseDirFile, String fileName) throws IOException {
        File targetFile = new File(baseDirFile, fileName);
        // An existing target is returned without copying, so a file already on disk is never
        // refreshed from the asset.
        if (!targetFile.exists()) {
            // 确保目标文件的父目录存在
            if (!Objects.requireNonNull(targetFile.getParentFile()).exists() && !targetFile.getParentFile().mkdirs()) {
                throw new IOException("无法创建目录: " + targetFile.getParentFile().getAbsolutePath());
            }

            // 先复制到临时文件
            File tempFile = new File(targetFile.getAbsolutePath() + ".tmp");
            try (InputStream is = assetManager.open(fileName);
                 FileOutputStream fos = new FileOutputStream(tempFile)) {

                byte[] buffer = new byte[65536];
                int length;
                // Copies in 64 KiB chunks until read returns -1 at end of stream.
                while ((length = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
            }

            // 成功复制后重命名为目标文件
            if (!tempFile.renameTo(targetFile)) {
                // If the rename fails, the temporary file is removed before the error is thrown.
                tempFile.delete();
                throw new IOException("无法保存资源文件: " + targetFile.getAbsolutePath());
            }
        }

        return targetFile;
    }

    /**
     * 按日志格式解析字符串，并使用英文逗号将各匹配分组连接为一个字符串
     *
     * @param input 日志字符串
     * @return 使用英文逗号连接的字符串；无法匹配时返回原字符串，输入为空时返回空字符串
     */
    public static String parseToCommaSeparated(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }

        // 创建正则表达式匹配器
        Pattern pattern = Pattern.compile(LOG_PATTERN);
        Matcher matcher = pattern.matcher(input);

        // 检查是否匹配并构建结果
        if (matcher.matches()) {
            // 将匹配到的7个分组用英文逗号连接成一个字符串并返回
            return String.join(",",
                    matcher.group(1),
                    matcher.group(2),
                    matcher.group(3),
                    matcher.group(4),
                    matcher.group(5),
                    matcher.group(6).trim(), // trim()去掉第6个分组末尾可能存在的空格（例如 "MemoryManager: " 中的末尾空格）
                    matcher.group(7)
            );
        }

        // 处理无法匹配的情况
        return input;
    }

    /**
     * 视频 URL 解析的结果
     *
     * @param videoUrl 视频 URL
     * @return 包含结果的 Map 如果包含 baseUrl null 则代表最前面的路径解析失败，如果包含 paramM null 则代表 m 参数解析失败
     */
    public static Map<String, String> parseVideoUrl(String videoUrl) {
        // Both keys are present from the start, so callers can always read them; a null value
        // means that part was not found.
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("baseUrl", null);
        resultMap.put("paramM", null);

        if (videoUrl == null || videoUrl.trim().isEmpty()) {
            System.err.println("URL不能为空");
            return resultMap;
        }

        try {
            // 1. 用java.net.URL类解析URL
            URL url = new URL(videoUrl);

            // 2. 提取基础URL（协议://主机名+路径，不含查询参数）
            String baseUrl = url.getProtocol() + "://" + url.getHost() + url.getPath();
            resultMap.put("baseUrl", baseUrl); // 存入Map

            // 3. 提取m参数的值
            String query = url.getQuery(); // 获取查询参数部分（?后面的内容）
            if (query == null || query.trim().isEmpty()) {
                System.err.println("URL中未包含查询参数（如?m=xxx）");
                // baseUrl is already stored at this point, so the result has a base URL but paramM
                // stays null.
                return resultMap;
            }

            // 拆分查询参数，查找m参数
            String[] queryPairs = query.split("&"); // 多个参数用&分隔
            for (String pair : queryPairs) {
                // split("=") drops trailing empty parts, so "m=" gives one part and "m=a=b" gives
                // three; both are skipped. Values are not URL-decoded.
                String[] keyValue = pair.split("="); // 每个参数是 key=value 格式
                if (keyValue.length == 2 && "m".equals(keyValue[0].trim())) {
                    String paramM = keyValue[1].trim();
                    resultMap.put("paramM", paramM); // 存入Map
                    // Only the first "m" pair is used.
                    break; // 找到后退出循环
                }
            }

            if (resultMap.get("paramM") == null) {
                System.err.println("URL查询参数中未找到m参数");
            }
        } catch (MalformedURLException e) {
            // A malformed URL leaves both values null, since baseUrl is stored only after new URL
            // succeeds.
            System.err.println("URL格式错误，解析失败：" + e.getMessage());
            return resultMap;
        }

        return resultMap;
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, 32 characters long, or null for null,
     * empty or whitespace-only input.
     */
    public static String stringToMd5(String data) {
        // 1. 检查输入是否合法
        if (data == null || data.trim().isEmpty()) {
            System.err.println("待转换的字符串不能为空");
            return null;
        }

        try {
            // 2. 获取MD5消息摘要实例
            MessageDigest md = MessageDigest.getInstance("MD5");

            // 3. 将字符串转换为字节数组（使用UTF-8编码，可修改为其他编码）
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);

            // 4. 计算MD5哈希值
            byte[] digest = md.digest(bytes);

            // 5. 将字节数组转换为十六进制字符串（MD5常用表示形式）
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // 与0xff做与运算是为了将byte转换为无符号整数进行十六进制表示
                String hex = Integer.toHexString(b & 0xff);
                // 若十六进制字符串长度为1，补前导0（例如：'a' 转换为 "0a"）
                if (hex.length() == 1) {
                    // Padding keeps two characters per byte: byte 10 gives "a", which is written
                    // as "0a".
                    sb.append("0");
                }
                sb.append(hex);
            }

            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected in practice; it
            // returns null like the invalid-input case.
            System.err.println("获取 MD5 算法失败：" + e.getMessage());
            return null;
        }
    }
}
