package com.nimbusds.sessionstore;

import com.nimbusds.oauth2.sdk.util.StringUtils;

import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The session context.
 *
 * @param value The value, must not be {@code null}, default is
 *              {@link #WEB}.
 */
public record SessionContext(String value) {


        /**
         * Creates a new session context.
         *
         * @param value The value, must not be {@code null}.
         */
        public SessionContext {

                // Null is rejected at construction, so toString and the equalsIgnoreCase checks in
                // parse never see a null value.
                value = Objects.requireNonNull(value);
        }


        @Override
        public String toString() {

                return value;
        }


        /**
         * Session context for web-based OpenID Provider login.
         */
        public static final SessionContext WEB = new SessionContext("web");


        /**
         * Session context for NCG-style OpenID Provider login.
         */
        public static final SessionContext NCG = new SessionContext("NCG");


        /**
         * Session context for NIA-style OpenID Provider login.
         */
        public static final SessionContext NIA = new SessionContext("NIA");


        /**
         * Session context for login via a device.
         */
        @Deprecated
        public static final SessionContext DEVICE = new SessionContext("device");


        /**
         * The default session context.
         */
        public static final SessionContext DEFAULT = WEB;


        /**
         * The supported session contexts.
         */
        public static Set<SessionContext> SUPPORTED = Set.of(
                WEB,
                NCG,
                NIA,
                DEVICE
        );


        /**
         * Parses a session context from the specified value.
         *
         * @param value The value. May be {@code null} or blank.
         *
         * @return The session context, the value doesn't match any
         *         supported {@link #SUPPORTED session contexts} a
         *         custom value is returned, a {@code null} or blank
         *         value returns {@link #DEFAULT the default one}.
         */
        public static SessionContext parse(final @Nullable String value) {

                // A null, empty or whitespace-only value falls back to DEFAULT (WEB) rather than
                // becoming a custom context.
                if (StringUtils.isBlank(value)) {
                        return DEFAULT;
                }

                // Matching ignores case and returns the shared constant. Record equality compares
                // value exactly, so returning the constant makes "Web" equal WEB.
                if (WEB.value.equalsIgnoreCase(value)) {
                        return WEB;
                }

                if (NCG.value.equalsIgnoreCase(value)) {
                        return NCG;
                }

                if (NIA.value.equalsIgnoreCase(value)) {
                        return NIA;
                }

                // DEVICE is deprecated but still recognised here and still listed in SUPPORTED.
                if (DEVICE.value.equalsIgnoreCase(value)) {
                        return DEVICE;
                }

                // An unmatched value is kept verbatim as a custom context. Because it matched none
                // of the four ignoring case, it never equals a SUPPORTED entry.
                return new SessionContext(value);
        }
}
