/*
 * Callbacks for a login's outcome: a parsed user, or rejected credentials.
 */
package world.juicy.virtours.sync.service;

import world.juicy.virtours.sync.model.User;

interface OnLoginCompletedListener {
    void onLoginCompleted(User user);
    void onWrongCredentials();
}
