/*
 * Guice module that wires LDAP authentication: the given properties are bound under the
 * LDAPConnectionProperties annotation, and the IAuthenticationManager named "ldap" resolves to one
 * shared LDAPAuthenticationManager that receives them.
 */
package com.teltavo.datacontroller.internal;

import com.teltavo.datacontroller.authentication.IAuthenticationManager;
import com.teltavo.datacontroller.internal.authentication.LDAPAuthenticationManager;
import com.teltavo.datacontroller.internal.authentication.LDAPProperties;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.name.Names;

public class LDAPConfigurationModule extends AbstractModule {
    private final LDAPProperties lDAPProperties;

    public LDAPConfigurationModule(LDAPProperties lDAPProperties) {
        this.lDAPProperties = lDAPProperties;
        // Null properties fail when the module is built rather than later during injection.
        if(lDAPProperties == null) {
            throw new IllegalArgumentException("Error, LDAP connection properties are required.");
        }

    }

    @Override
    protected void configure() {
        bind(LDAPProperties.class).annotatedWith(LDAPAuthenticationManager.LDAPConnectionProperties.class).toInstance(lDAPProperties);
        bind(IAuthenticationManager.class).annotatedWith(Names.named(LDAPProperties.LDAP)).to(LDAPAuthenticationManager.class).in(Scopes.SINGLETON);
    }

}
