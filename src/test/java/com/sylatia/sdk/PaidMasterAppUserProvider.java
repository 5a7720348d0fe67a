package com.sylatia.sdk;

import standin.MasterAppUserProvider;

/**
 * The master app's user after paying: set by tests alone.
 */
public class PaidMasterAppUserProvider extends MasterAppUserProvider {
    @Override
    protected boolean hasPaid() {
        return true;
    }
}
