/*
 * Translates between schema and server namespaces and strips array suffixes from namespaces. The
 * translations and the display-name lookup are fixed results; only stripArraySuffix changes its
 * input.
 */
package com.quatalor.core.utilities;

/**
 * Names shared with the mapping server. Its namespaces are the schema paths, so the translations
 * are the identity (and so inverse to each other, null giving null); no namespace has a display
 * name of its own.
 */
public class SchemaTranslation {

    public static String translateSchemaNamespaceToMiddlewareNamespace(String schemaNamespace) {
        return schemaNamespace;
    }

    public static String translateMiddlewareNamespaceToSchemaNamespace(String middlewareNamespace) {
        return middlewareNamespace;
    }

    /**
     * Null: the element's own display name is used.
     */
    public static String translatedDisplayNameForSchemaNamespace(String schemaNamespace) {
        return null;
    }

    /**
     * Removes a trailing suffix such as "[define idx=1]" or an entry's index ("[1]"), giving the
     * key of the approve screen's row that the entry was picked for.
     */
    public static String stripArraySuffix(String namespace) {
        // Only one bracketed group at the very end is removed: "a[0].b[2]" gives "a[0].b", and
        // "a[1][2]" gives "a[1]". A namespace with no trailing bracket is returned unchanged.
        return namespace == null ? null : namespace.replaceAll("\\[[^\\]]*\\]$", "");
    }
}
