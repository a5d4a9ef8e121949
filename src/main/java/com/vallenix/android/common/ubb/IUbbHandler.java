/*
 * Receives startDocument, then element and text events in document order, then endDocument;
 * UbbScanner emits them and UbbTagBalancer forwards them balanced.
 */
package com.vallenix.android.common.ubb;

/**
 * SAX-like receiver of UBB events. type is a UbbTags code; value is the part after '=' in
 * "[name=value]", or null.
 */
public interface IUbbHandler {

    void startDocument();

    void endDocument();

    void startElement(String nsUri, int type, String value);

    void endElement(String nsUri, int type);

    void text(char[] ch, int offset, int length);
}
