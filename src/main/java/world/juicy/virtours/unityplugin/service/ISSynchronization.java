/*
 * Synchronization service that feeds its base class the URLs, account alias, passphrase, product
 * class, version and user, all read from ClientData or resources. getUser ignores the alias and
 * returns the current user. On completion it reloads tours, runs the base completion handling, and
 * then signals that the data file was updated.
 */
package world.juicy.virtours.unityplugin.service;

import world.juicy.virtours.sync.model.User;
import world.juicy.virtours.sync.service.AbstractISSynchronization;
import world.juicy.virtours.unityplugin.R;

public class ISSynchronization extends AbstractISSynchronization {


  public ISSynchronization() {
    super(ISSynchronization.class.getSimpleName());
  }

  @Override public String getBaseUrlString() {
    return ClientData.getInstance(this).getUrlConfiguration().getDataProxyUrl();
  }

  @Override public String getFallbackUrlString() {
    return ClientData.getInstance(this).getUrlConfiguration().getMobileServicesClientUrl();
  }

  @Override protected String getApiAccountAlias() {
    return ClientData.getInstance(this).getUrlConfiguration().getDataAccountName();
  }

  @Override protected String getCryptoPassphrase() {
    return getString(R.string.crypto_passphrase);
  }

  @Override protected String getProductClass() {
    return ClientData.getInstance(this).getProductClass();
  }


  @Override protected String getVersionName() {
    return getString(R.string.api_version_name);
  }

  @Override protected User getUser(final String alias) {
    return ClientData.getInstance(this).getCurrentUser();
  }

  /**
   * Order matters: tours are reloaded before the base completion runs, and the data-file-updated
   * signal is sent last.
   */
  @Override public void onSynchronizationCompleted() {
    ClientData.getInstance(this).loadTours();
    super.onSynchronizationCompleted();
    UnityIntentServiceFactory.dataFileUpdatedActionBlobSync(this);
  }
}
