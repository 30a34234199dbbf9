package unnamed;

import java.util.Objects;

/**
 * Only the pipeline is required and fixed. Every other field stays null until set, and setters
 * return this for chaining without validating input.
 */
public final class ServiceClientBuilder
{
	public final RequestPipeline pipeline;
	public ClientConfiguration configuration;
	public String endpoint;
	public ClientCredential credential;
	public String apiVersion;

	public ServiceClientBuilder(RequestPipeline pipeline)
	{
		// A null pipeline throws NullPointerException here.
		Objects.requireNonNull(pipeline, "'httpPipeline' cannot be null");
		this.pipeline = pipeline;
	}

	public ClientConfiguration getConfiguration()
	{
		return configuration;
	}

	public String getEndpoint()
	{
		return endpoint;
	}

	public RequestPipeline getPipeline()
	{
		return pipeline;
	}

	public ClientCredential getCredential()
	{
		return credential;
	}

	public String getApiVersion()
	{
		return apiVersion;
	}


	public ServiceClientBuilder setConfiguration(ClientConfiguration newConfiguration)
	{
		this.configuration = newConfiguration;
		return this;
	}

	public ServiceClientBuilder setEndpoint(String newEndpoint)
	{
		this.endpoint = newEndpoint;
		return this;
	}

	public ServiceClientBuilder setCredential(ClientCredential newCredential)
	{
		this.credential = newCredential;
		return this;
	}

	public ServiceClientBuilder setApiVersion(String newApiVersion)
	{
		this.apiVersion = newApiVersion;
		return this;
	}
}
