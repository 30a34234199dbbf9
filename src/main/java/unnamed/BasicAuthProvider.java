/*
 * Hands out one credential computed at construction and ignores the TokenRequest on both the async
 * and sync paths.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;

public class BasicAuthProvider implements CredentialSource {

  public final String token;

  public BasicAuthProvider(String login, String password) {
    // The login, a colon and the password are turned into UTF-8 bytes and encoded once, and every
    // later call reuses this string.
    token = Base64Util.encode((login + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public ProcessorBase<AuthToken> getToken(TokenRequest supplier) {
    return ProcessorBase.fromSupplier(() -> new AuthToken(BasicAuthProvider.this.token, OffsetDateTime.MAX));
  }

  @Override
  public AuthToken getTokenSync(TokenRequest supplier) {
    return new AuthToken(token, OffsetDateTime.MAX);
  }
}
