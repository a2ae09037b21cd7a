/*
 * Removes each given blob operation from ClientData by its id, one call per operation; an empty
 * collection changes nothing.
 */
package world.juicy.virtours.unityplugin.service;

import java.util.Collection;

import world.juicy.virtours.sync.model.blob.BlobOperation;

public class SupportClientData {

    public static void removeBlobOperations(ClientData clientData, Collection<BlobOperation> operations) {
        for(BlobOperation operation : operations) {
            clientData.removeBlobOperation(operation.getId());
        }
    }
}
