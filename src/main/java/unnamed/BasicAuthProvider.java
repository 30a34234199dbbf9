/*
 * Hands out one credential computed at construction and ignores the TokenRequestContext on both the async
 * and sync paths.
 */
package unnamed;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;
import com.azure.core.util.Base64Util;
import reactor.core.publisher.Mono;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;

public class BasicAuthProvider implements TokenCredential {

  public final String token;

  public BasicAuthProvider(String login, String password) {
    // The login, a colon and the password are turned into UTF-8 bytes and encoded once, and every
    // later call reuses this string.
    token = Base64Util.encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public Mono<AccessToken> getToken(TokenRequestContext supplier) {
    return Mono.fromSupplier(() -> new AccessToken(BasicAuthProvider.this.token, OffsetDateTime.MAX));
  }

  @Override
  public AccessToken getTokenSync(TokenRequestContext supplier) {
    return new AccessToken(token, OffsetDateTime.MAX);
  }
}
