/*
 * Holds a required HttpPipeline fixed at construction plus four optional settings whose setters
 * return this, so calls chain. Only the pipeline is checked, and settings that are unset or set to
 * null read back as null.
 */
package unnamed;

import com.azure.core.http.HttpPipeline;
import com.azure.core.util.Context;
import com.azure.core.util.serializer.ObjectSerializer;

import java.util.Objects;

public final class ServiceClientBuilder
{
	public final HttpPipeline pipeline;
	public ObjectSerializer configuration;
	public String endpoint;
	public Context credential;
	public String apiVersion;

	public ServiceClientBuilder(HttpPipeline pipeline)
	{
		// A null pipeline throws NullPointerException with this message, so no builder can exist
		// without one.
		Objects.requireNonNull(pipeline, "'httpPipeline' cannot be null");
		this.pipeline = pipeline;
	}

	public ObjectSerializer getConfiguration()
	{
		return configuration;
	}

	public String getEndpoint()
	{
		return endpoint;
	}

	public HttpPipeline getPipeline()
	{
		return pipeline;
	}

	public Context getCredential()
	{
		return credential;
	}

	public String getApiVersion()
	{
		return apiVersion;
	}


	/**
	 * Setters overwrite without validation, so the last call wins.
	 */
	public ServiceClientBuilder setConfiguration(ObjectSerializer newConfiguration)
	{
		this.configuration = newConfiguration;
		return this;
	}

	public ServiceClientBuilder setEndpoint(String newEndpoint)
	{
		this.endpoint = newEndpoint;
		return this;
	}

	public ServiceClientBuilder setCredential(Context newCredential)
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
