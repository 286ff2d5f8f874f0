/*
 * Boots the Spring Boot store application; @EnableScheduling and @EnableRetry turn on processing
 * of @Scheduled and @Retryable annotations on its beans.
 */
package com.pelralio.suite.store;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableRetry
public class StoreApplication {

    public static void main(String[] args) {
        SpringApplication.run(StoreApplication.class, args);
    }
}
