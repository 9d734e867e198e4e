/*
 * Exposes the inherited documents provider under this package, adding no members.
 */
package com.cytatra.tatacommunications.com;

import ta.smestorageg.content.provider.SMEDocumentsProvider;

public class DocsProvider extends SMEDocumentsProvider {

}
