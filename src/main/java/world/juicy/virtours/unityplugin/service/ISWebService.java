/*
 * Supplies the settings that AbstractISWebService asks for (product type, base URL, product class,
 * version name and current user), reading them from the ClientData singleton or app resources.
 * Login results are written into that same ClientData before the base class handles them, so
 * getUser returns whatever the last login stored.
 */
package world.juicy.virtours.unityplugin.service;

import world.juicy.virtours.sync.model.User;
import world.juicy.virtours.sync.model.core.enums.ProductType;
import world.juicy.virtours.sync.service.AbstractISWebService;
import world.juicy.virtours.unityplugin.R;

public class ISWebService extends AbstractISWebService {

    public ISWebService() {
        super(ISWebService.class.getSimpleName());
    }

    @Override
    protected ProductType getProductType() {
        return ProductType.ProductTypeAll;
    }

    @Override
    public void onLoginCompleted(User user) {
        ClientData.getInstance(this).setCurrentUser(user);
        super.onLoginCompleted(user);
    }

    @Override
    public void onWrongCredentials() {
        // Wrong credentials clear the stored user first, so any later getUser call returns null
        // until a login succeeds.
        ClientData.getInstance(this).setCurrentUser((User) null);
        super.onWrongCredentials();
    }

    @Override
    protected String getBaseUrlString() {
        return ClientData.getInstance(this).getUrlConfiguration().getMobileServicesClientUrl();
    }

    @Override
    protected String getProductClass() {
        return ClientData.getInstance(this).getProductClass();
    }

    @Override
    protected String getVersionName() {
        return this.getString(R.string.api_version_name);
    }

    @Override
    protected User getUser(String email) {
        // The email argument is not used; the result is the user currently held by ClientData,
        // whatever address is asked for.
        return ClientData.getInstance(this).getCurrentUser();
    }
}
