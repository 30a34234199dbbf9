/*
 * Builds a DbOpenHelperImpl by passing each field of the given configuration straight through,
 * after checking the configuration argument.
 */
package unnamed;

public final class ConfigFactory implements DbOpenHelper.Factory {

  @Override
  @NeverNull
  public DbOpenHelper create(@NeverNull DbOpenHelper.Configuration configuration) {
    Assertions.checkNotNullParameter(configuration, "configuration");
    return new DbOpenHelperImpl(
        configuration.context,
        configuration.name,
        configuration.callback,
        configuration.useNoBackupDirectory,
        configuration.allowDataLossOnRecovery);
  }
}
