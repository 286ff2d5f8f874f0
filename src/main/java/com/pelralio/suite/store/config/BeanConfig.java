package com.pelralio.suite.store.config;

import org.modelmapper.ModelMapper;
import org.springframework.boot.task.ThreadPoolTaskExecutorBuilder;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.client.RestTemplate;

/** Beans that the services inject and nothing else makes. */
@Configuration
public class BeanConfig {

    /**
     * It is built from Boot's builder so the application's RestTemplate customizers apply.
     */
    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }

    /** The executor that RapportVenteServiceImpl injects by type, beside the scheduler (also a TaskExecutor). */
    @Bean
    @Primary
    public ThreadPoolTaskExecutor taskExecutor(ThreadPoolTaskExecutorBuilder builder) {
        // @Primary resolves injection by type when the scheduler, also a TaskExecutor, is present;
        // without it that injection is ambiguous.
        return builder.build();
    }

    /**
     * A map to the source's own type makes a copy (transfer to a new product) instead of handing
     * back the source; a property that several source paths match (Equipement.structureId and
     * structure.id) is left for the caller to set.
     */
    @Bean
    public ModelMapper modelMapper() {
        ModelMapper modelMapper = new ModelMapper();
        // Without setAmbiguityIgnored, ModelMapper throws a ConfigurationException on the first
        // ambiguous property.
        modelMapper.getConfiguration().setDeepCopyEnabled(true).setAmbiguityIgnored(true);
        return modelMapper;
    }
}
