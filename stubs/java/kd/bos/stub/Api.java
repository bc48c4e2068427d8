package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.alibaba.fastjson.JSON;

import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * Stand-in of the Cosmic platform's OpenAPI gateway (not Kingdee code): {@link #call} routes a POST path such as
 * "/deliver/feedback" to the controller method whose class {@code @ApiMapping} + method {@code @ApiPostMapping}
 * make that path (controllers listed in classpath {@code openapi.properties}, {@code class=a.B[,c.D]}), binds
 * the JSON body to the method's parameter with fastjson, and prints ("api: ...") and returns the result.
 */
public final class Api {

    private Api() {
    }

    public static Object call(String path, String jsonBody) {
        Object result;
        try {
            Method method = route(path);
            Object[] args = new Object[method.getParameterCount()];
            if (args.length > 0 && jsonBody != null && !jsonBody.trim().isEmpty()) {
                Type type = method.getGenericParameterTypes()[0];
                args[0] = JSON.parseObject(jsonBody, type);
            }
            Object controller = method.getDeclaringClass().getDeclaredConstructor().newInstance();
            result = method.invoke(controller, args);
        } catch (Throwable t) {
            Throwable cause = t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
            Out.line("exception", cause);
            result = CustomApiResult.fail("500", cause.getMessage() != null ? cause.getMessage() : cause.toString());
        }
        Out.line("api", JSON.toJSONString(result));
        return result;
    }

    private static Method route(String path) throws ClassNotFoundException {
        String wanted = normalize(path);
        for (String className : controllers()) {
            Class<?> cls = Class.forName(className);
            ApiMapping mapping = cls.getAnnotation(ApiMapping.class);
            String prefix = mapping == null ? "" : normalize(mapping.value());
            for (Method method : cls.getMethods()) {
                ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                if (post != null && wanted.equals(normalize(prefix + "/" + post.value()))) {
                    return method;
                }
            }
        }
        throw new IllegalArgumentException("no API for POST " + path);
    }

    /** "/a//b/" and "a/b" are the same path. */
    private static String normalize(String path) {
        return String.valueOf(path).replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    private static List<String> controllers() {
        Properties props = new Properties();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = Api.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream("openapi.properties")) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read openapi.properties", e);
        }
        List<String> classes = new ArrayList<>();
        for (String name : props.getProperty("class", "").split(",")) {
            if (!name.trim().isEmpty()) {
                classes.add(name.trim());
            }
        }
        return classes;
    }
}
