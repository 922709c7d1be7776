package com.melnelor.dasc;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ImportResource;

@SpringBootApplication(scanBasePackages = "com.melnelor")
@ImportResource(locations = "classpath*:spring/*.xml")
@EnableFeignClients(basePackages = "com.melnelor.dasc.api.open")
public class DascGatewayApplication {
	public static void main(String[] args) {
		SpringApplication.run(DascGatewayApplication.class, args);
	}
	
}
