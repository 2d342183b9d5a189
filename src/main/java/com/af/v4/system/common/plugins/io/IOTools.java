/*
 * Opens a classpath resource, passes the stream to a consumer, sends a missing resource to a
 * not-found handler, and closes the stream after the consumer returns.
 */
package com.af.v4.system.common.plugins.io;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

/**
 * 类路径资源读取
 */
public class IOTools {

    /**
     * 读取类路径资源，不存在时抛出异常
     */
    public static void getStream(String path, Consumer<InputStream> consumer) {
        // The default handler throws a ServiceException with code 404 naming the path as the
        // caller gave it.
        getStream(path, consumer, notFindPath -> {
            throw new ServiceException("资源文件[" + notFindPath + "]不存在", 404);
        });
    }

    /**
     * 读取类路径资源（可带前导 /），不存在时交给notFind处理
     */
    public static void getStream(String path, Consumer<InputStream> consumer, Consumer<String> notFind) {
        // Class loader lookups take no leading slash, so /a/b.xml is looked up as a/b.xml, while
        // notFind still receives the original path.
        String name = path.startsWith("/") ? path.substring(1) : path;
        try (InputStream stream = IOTools.class.getClassLoader().getResourceAsStream(name)) {
            if (stream == null) {
                notFind.accept(path);
            } else {
                consumer.accept(stream);
            }
        } catch (IOException e) {
            // Stream closing is the only source of an IOException here; it is rethrown unchecked
            // because the Consumer-based signature cannot declare checked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
