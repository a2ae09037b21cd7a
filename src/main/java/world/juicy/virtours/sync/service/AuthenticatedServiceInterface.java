/*
 * Holds the name of the request header that carries the user's authentication token.
 */
package world.juicy.virtours.sync.service;

interface AuthenticatedServiceInterface {
    String AUTHENTICATION_HEADER = "X-ZUMO-AUTH";
}
