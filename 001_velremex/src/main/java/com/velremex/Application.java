/*
 * Starts the Spring Boot application and declares its beans: configuration, crypto and licensing,
 * storage, SQL rewriting, search and document services. A startup runner prints every bean name in
 * sorted order. The SQL and search services share one implementation class per backend, but each
 * qualifier gets its own separate instance. The build-info bean reads the build properties file
 * and adds a build_version entry. The license bean obtains its collaborators by calling other bean
 * methods here.
 */
package com.velremex;

import com.velremex.configuration.AppProperties;
import com.velremex.parser.TypeParser;
import com.velremex.parser.TypeParserImpl;
import com.velremex.service.AWSS3Service;
import com.velremex.service.BaseDocumentProcessor;
import com.velremex.service.CryptoService;
import com.velremex.service.DbLicenseLoader;
import com.velremex.service.DocumentProcessor;
import com.velremex.service.ESClient;
import com.velremex.service.ESSecureService;
import com.velremex.service.EncryptionKeyService;
import com.velremex.service.FileService;
import com.velremex.service.LicenseService;
import com.velremex.service.SQLSchemaService;
import com.velremex.service.SQLSecureService;
import com.velremex.service.SchemaService;
import com.velremex.service.SecureDeleteService;
import com.velremex.service.SecureQueryService;
import com.velremex.service.SecureRetrieveService;
import com.velremex.service.SecureServiceBase;
import com.velremex.service.SecureStoreService;
import com.velremex.service.mgmt.ElasticManager;
import com.velremex.service.mgmt.ElasticReIndexManager;
import com.velremex.sql.MySqlSecureRewriter;
import com.velremex.sql.SecureRewriter;
import com.velremex.sql.SqlProxy;
import com.velremex.sql.SqlProxyImpl;
import com.velremex.util.AppConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.info.ProjectInfoProperties;
import org.springframework.boot.info.BuildProperties;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;

@SpringBootApplication
@EnableCaching
public class Application {

	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}

	@Bean
	public CommandLineRunner commandLineRunner(ApplicationContext ctx) {
		// The runner runs once, after the context has started; sorting the names makes the printed
		// list alphabetical and easy to compare between runs.
		return args -> {

			System.out.println("Let's inspect the beans provided by Spring Boot:");

			String[] beanNames = ctx.getBeanDefinitionNames();
			Arrays.sort(beanNames);
			for (String beanName : beanNames) {
				System.out.println(beanName);
			}

		};
	}

	@Bean
	public AppProperties appProperties(){
		return new AppProperties();
	}

	@Bean
	public DbLicenseLoader dbLicenseLoader(){
		return new DbLicenseLoader();
	}


	@Bean
	public CryptoService cryptoService(){
		return new CryptoService();
	}


	@Bean
	public AWSS3Service awss3Service(){
		return new AWSS3Service();
	}


	@Bean
	public TypeParser typeParser(){
		return new TypeParserImpl();
	}

	@Bean
	public SqlProxy sqlProxy(){
		return new SqlProxyImpl();
	}

	@Bean
	public SecureRewriter secureRewriter(){
		return new MySqlSecureRewriter();
	}

	@Bean
	public SchemaService schemaService(){
		return new SQLSchemaService();
	}


	/**
	 * Three separate SQLSecureService instances are exposed, each through one interface, and
	 * injection points pick one by these qualifier names rather than by type.
	 */
	@Bean
	@Qualifier("sqlStoreService")
	public SecureStoreService secureStoreService(){
		return new SQLSecureService();
	}

	@Bean
	@Qualifier("sqlRetrieveService")
	public SecureRetrieveService secureRetrieveService(){
		return new SQLSecureService();
	}

	@Bean
	@Qualifier("sqlDeleteService")
	public SecureDeleteService sqlSecureDeleteService(){
		return new SQLSecureService();
	}


	@Bean
	public DocumentProcessor documentProcessor(){
		return new BaseDocumentProcessor();
	}

	@Bean
	public FileService fileService(){
		return new FileService();
	}


	/**
	 * The search side follows the same pattern with four ESSecureService instances (store,
	 * retrieve, query, delete), so none of them share instance state.
	 */
	@Bean
	@Qualifier("esStoreService")
	public SecureStoreService esSecureStoreService(){
		return new ESSecureService();
	}

	@Bean
	@Qualifier("esRetrieveService")
	public SecureRetrieveService esSecureRetrieveService(){
		return new ESSecureService();
	}

	@Bean
	@Qualifier("esQueryService")
	public SecureQueryService esSecureQueryService(){
		return new ESSecureService();
	}


	@Bean
	@Qualifier("esDeleteService")
	public SecureDeleteService esSecureDeleteService(){
		return new ESSecureService();
	}

	@Bean
	public SecureServiceBase secureServiceBase(){
		return new SecureServiceBase();
	}


	@Bean
	public ElasticReIndexManager elasticReIndexManager(){
		return new ElasticReIndexManager();
	}


	@Bean
	public MethodValidationPostProcessor methodValidationPostProcessor(){
		return new MethodValidationPostProcessor();
	}


	@Bean
	public BuildProperties buildProperties() throws IOException {

		// A fresh ProjectInfoProperties is not bound to application configuration, so the build
		// location used here is always its built-in default.
		ProjectInfoProperties projectInfo = new ProjectInfoProperties();
		return new BuildProperties(loadFrom(projectInfo.getBuild().getLocation(), "build"));


	}

	/**
	 * Copies only the keys that start with the prefix, with the prefix removed: with prefix
	 * "build", "build.version" becomes "version". A prefix that already ends in "." is used
	 * unchanged.
	 */
	protected Properties loadFrom(Resource location, String prefix) throws IOException {
		String p = prefix.endsWith(".") ? prefix : prefix + ".";
		// A missing or unreadable resource surfaces here as an IOException, which fails creation
		// of the build-info bean.
		Properties source = PropertiesLoaderUtils.loadProperties(location);
		Properties properties = new Properties();
		for (String key : source.stringPropertyNames()) {
			if (key.startsWith(p)) {
				properties.put(key.substring(p.length()), source.get(key));
				// The build_version entry is written again for each matching key. If no key starts
				// with the prefix, it is never added.
				String buildNumber = AppConstants.value(AppConstants.Key.BUILD_VERSION,"n/a");

				// an unfiltered "#...#" placeholder means no build version was injected
				if(buildNumber.startsWith("#") && buildNumber.endsWith("#")){
					buildNumber = "n/a";
				}

				properties.put("build_version",buildNumber);

			}
		}
		return properties;
	}



	@Bean
	public ESClient esClient(){
		return new ESClient();
	}


	@Bean
	public LicenseService licenseService(){
		// Inside this configuration class, calls to other bean methods return the container's
		// singletons rather than new objects, so the license service shares them with every other
		// user.
		return new LicenseService(cryptoService(), dbLicenseLoader(), appProperties());
	}


	@Bean
	public EncryptionKeyService encryptionKeyService(){
		return new EncryptionKeyService();
	}



	@Bean
	public ElasticManager elasticManager(){
		return new ElasticManager();
	}
}
