/*
 * Reads and writes JSON and text in an S3-compatible object store under one bucket, split into a
 * schema folder and a data folder with one subfolder per schema name. Every read, write, existence
 * check and presigned URL goes through getBucketPath, which puts the bucket name in front of a
 * folder path before calling the shared AmazonS3 client. That client is built in init after Spring
 * injects the properties and CryptoService, so every other method needs init or setClient to have
 * run first.
 */
package com.velremex.service;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.velremex.model.Schema;
import com.velremex.util.AppArgumentException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class AWSS3Service {

    /**
     * Null until init or setClient assigns it; every S3 call reads it.
     */
    private AmazonS3 s3client;

    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Both folder prefixes start with a slash because getBucketPath joins them to the bucket name
     * with no separator.
     */
    private String s3SchemaFolderPath = "/schema";

    private String s3DataFolderPath = "/data";

    @Autowired
    private CryptoService cryptoService;

    @Value("${amazon.s3.bucket-name:standalone-test-data}")
    private String bucketName;

    /**
     * Like secretKey, this value is passed through cryptoService.sysPropertyDecrypt in init before
     * it becomes a credential.
     */
    @Value("${amazon.s3.access-key:AX0FAipiCojsxa0IK3geHpT3p5+fNG1/nOpsheQr3hg1/XrJSiJrajS6MfikfH6uFO==}")
    private String accessKey;

    @Value("${amazon.s3.secret-key:AWIDgVWSqkHZq0ceYq/XjdSMY9+8XyQxMKvMc5CJJ3WtXvLb2AyCKdXkSmENj2hLbdxkRp7SodpXXLhQK+4F/Rc=}")
    private String secretKey;

    @Value("${amazon.s3.region:us-east-1}")
    private String region;

    /**
     * No default is given, so the property must be configured for the placeholder to resolve at
     * startup.
     */
    @Value("${amazon.s3.endpoint}")
    private String endpoint;

    public AmazonS3 getClient() {
        return s3client;
    }

    /**
     * Replaces the client that init built; every later call uses the new one.
     */
    public AmazonS3 setClient(AmazonS3 s3client) {
        this.s3client = s3client;
        return this.s3client;
    }

    public String getBucketName() {
        return bucketName;
    }

    /**
     * The bucketName parameter is a folder path that goes through getBucketPath, so "/data"
     * becomes "standalone-test-data/data" with the default bucket.
     */
    public PutObjectResult putObject(String bucketName, String key, String content) {
        return s3client.putObject(getBucketPath(bucketName), key, content);
    }

    public S3Object getObject(String bucketName, String objectKey) {
        return s3client.getObject(getBucketPath(bucketName), objectKey);
    }

    public String getBucketPath(String path) {
        return getBucketName() + path;
    }

    /**
     * Any exception from the client is printed and swallowed, so a failed lookup returns false
     * just as an absent object does.
     */
    public boolean doesObjectExist( String path, String key){
        boolean exists = false;
        try {
            exists = s3client.doesObjectExist(getBucketPath(path), key);
        } catch (Exception error){
            System.out.println("Error fetching object from S3: " + error);
        }
        return exists;
    }

    public boolean doesSchemaExist( String key){
        return doesObjectExist(schemaPath(), key);
    }

    /**
     * Parses the whole object as a JSON array; the generic element type is not checked, so the
     * maps Jackson builds may hold values that are not strings. An IOException becomes
     * AppArgumentException.
     */
    public List<Map<String, String>> fetchAsList(String path, String fileName) {
        S3Object s3object = getObject(path, fileName);
        try {
            return mapper.readValue(s3object.getObjectContent(), List.class);
        } catch(IOException e) {
            throw new AppArgumentException("Error parsing data from S3: ", e);
        }
    }

    /**
     * Same parsing as fetchAsList, but it reads from the schema's own folder; for example,
     * "orders" reads from "/data/orders".
     */
    public List<Map<String, Object>> fetchDocuments(String schemaName, String fileName) {
        S3Object s3object = getObject(schemaBasedDataPath(schemaName), fileName);
        try {
            return mapper.readValue(s3object.getObjectContent(), List.class);
        } catch(IOException e) {
            throw new AppArgumentException("Error parsing data from S3: ", e);
        }
    }

    public String fetchAsString(String path, String fileName) {
        // closed after reading, so its connection goes back to the pool
        try (S3Object s3object = getObject(path, fileName)) {
            return CharStreams.toString(new InputStreamReader(s3object.getObjectContent(), Charsets.UTF_8));
        } catch(IOException e) {
            throw new AppArgumentException("Error parsing data from S3: ", e);
        }
    }

    /**
     * Returns the raw text unparsed, so splitting it into records is left to the caller.
     */
    public String fetchNDJSONData(String fileName) {
        return fetchAsString(s3DataFolderPath, fileName);
    }

    public List<Map<String, String>> fetchJSONData(String fileName) {
        return fetchAsList(s3DataFolderPath, fileName);
    }

    public String fetchSchemaBasedData(String schemaName, String fileName) {
        return fetchAsString(schemaBasedDataPath(schemaName), fileName);
    }

    /**
     * Deserializes the object stored under the schema folder, keyed by the name, into a Schema.
     */
    public Schema fetchSchema(String name) {
        S3Object s3object = getObject(schemaPath(), name);
        try {
            return mapper.readValue(s3object.getObjectContent(), Schema.class);
        } catch(IOException e) {
            throw new AppArgumentException("Error parsing data from S3: ", e);
        }
    }

    /**
     * Serialization errors propagate here as IOException, whereas storeSchema wraps them.
     */
    public PutObjectResult storeDocument(String schemaName, String fileName, List<Map<String, Object>> response) throws IOException {
        return putObject(schemaBasedDataPath(schemaName), fileName, mapper.writeValueAsString(response));
    }

    public PutObjectResult storeData(String fileName, List<Map<String, String>> response) throws IOException {
        return putObject(s3DataFolderPath, fileName, mapper.writeValueAsString(response));
    }

    public PutObjectResult storeData(String fileName, String response) {
        return putObject(s3DataFolderPath, fileName, response);
    }

    public PutObjectResult storeSchemaBasedData(String schemaName, String fileName, String response) {
        return putObject(schemaBasedDataPath(schemaName), fileName, response);
    }

    /**
     * Uses the name unchanged as the key, the same key that fetchSchema and doesSchemaExist read.
     */
    public PutObjectResult storeSchema(String name, Schema schema) {
        try {
            return putObject(schemaPath(), name, mapper.writeValueAsString(schema));
        } catch(JsonProcessingException e)  {
            throw new AppArgumentException("Error writing data to S3: ", e);
        }
    }

    /**
     * Builds a folder path, not a key: "orders" gives "/data/orders", which getBucketPath then
     * prefixes with the bucket name.
     */
    public String schemaBasedDataPath(String schemaName){
        return s3DataFolderPath.concat("/").concat(schemaName);
    }

    public String schemaPath(){
        return s3SchemaFolderPath;
    }

    /**
     * The expiry is now plus 1000*60*60 = 3,600,000 ms, one hour; the product fits in an int
     * before it is added to the long.
     */
    public URL generatePresignedUrl(String path, String key) {

        java.util.Date expiration = new java.util.Date();
        long expTimeMillis = expiration.getTime();
        expTimeMillis += 1000 * 60 * 60;
        expiration.setTime(expTimeMillis);

        return s3client.generatePresignedUrl(getBucketPath(path), key, expiration);
    }

    public URL generatePresignedUrlForDocument(String schemaName, String key) {
        return generatePresignedUrl(schemaBasedDataPath(schemaName), key);
    }

    public URL generatePresignedUrlForDataPath(String key) {
        return generatePresignedUrl(s3DataFolderPath, key);
    }

    public URL generatePresignedUrlForSchemaDataPath(String schemaName, String key) {
        return generatePresignedUrl(schemaBasedDataPath(schemaName), key);
    }

    /**
     * The assert runs only when assertions are enabled; otherwise a null cryptoService fails at
     * the decrypt call. Path-style access keeps the bucket in the URL path of the custom endpoint.
     */
    @PostConstruct
    private void init() {
        // setup aws s3 credentials
        assert cryptoService != null;
        BasicAWSCredentials credentials = new BasicAWSCredentials(
            cryptoService.sysPropertyDecrypt(accessKey),
            cryptoService.sysPropertyDecrypt(secretKey)
        );
        // setup client with required credentials.
        s3client = AmazonS3ClientBuilder.standard()
            .withEndpointConfiguration(new EndpointConfiguration(endpoint, region))
            .withPathStyleAccessEnabled(true)
            .withCredentials(new AWSStaticCredentialsProvider(credentials))
            .build();
    }

}
