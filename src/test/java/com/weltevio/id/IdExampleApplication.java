/*
 * Starts a Spring Boot context, seeds CreateIdServicer with tags from the arguments, then prints
 * three segment IDs per tag and three snowflake IDs before the context closes.
 */
package com.weltevio.id;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例：宿主应用
 *  参数为标签，格式 tag 或 tag=起始值
 */
@SpringBootApplication
public class IdExampleApplication {

    public static void main(String[] args) {
        Map<String, Long> tagMap = new LinkedHashMap<>();
        for (String arg : args) {
            // Limit 2 keeps everything after the first '='; 'order=500' maps to 500, 'user' to
            // null, and a non-numeric value makes Long.valueOf throw. A repeated tag keeps its
            // last value.
            String[] kv = arg.split("=", 2);
            tagMap.put(kv[0], kv.length > 1 ? Long.valueOf(kv[1]) : null);
        }

        try (ConfigurableApplicationContext context = SpringApplication.run(IdExampleApplication.class)) {
            CreateIdServicer createIdServicer = context.getBean(CreateIdServicer.class);
            // On failure nothing is printed and try-with-resources still closes the context.
            if (!createIdServicer.init(null, tagMap)) return;

            for (String tag : tagMap.keySet()) {
                for (int i = 0; i < 3; i++) {
                    System.out.println(tag + ": " + createIdServicer.getId(tag));
                }
            }
            for (int i = 0; i < 3; i++) {
                System.out.println("snowflake: " + createIdServicer.getSnowflakeId());
            }
        }
    }
}
