/*
 * SAX handler that pulls pairs of Id and NewVersion values out of an XML reply into a
 * NewVersionInfo. Text for each element is collected in mText between its start and end tags. At
 * each end tag, an Id or NewVersion value is held in mValue until its partner arrives, in either
 * order, and the pair is then passed to addVersion as (id, version).
 */
package com.obvovan.mfc.firmupdate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResponseHandler extends DefaultHandler {

	/**
	 * Set when any NewVersion element starts, even one that has no text.
	 */
	boolean mHasNewVersionElement;
	NewVersionInfo mNewVersionInfo;

	public ResponseHandler () {
		mHasNewVersionElement = false;
		mNewVersionInfo = new NewVersionInfo();
	}
	
	public NewVersionInfo getNewVersionInfo() {
		return mNewVersionInfo;
	}

	Element mElement = Element.ELEM_NULL;
	Element mPrevElement = Element.ELEM_NULL;
	String mValue = "";
	StringBuilder mText = new StringBuilder();
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Clearing here drops any text that came before this tag, such as whitespace in front of a
		// child element.
		mText.setLength(0);
		if (localName.equalsIgnoreCase("Id")) {
			mElement = Element.ELEM_ID;
		} else if (localName.equalsIgnoreCase("NewVersion")) {
			mHasNewVersionElement = true;
			mElement = Element.ELEM_NEW_VERSION;
		} else if (localName.equalsIgnoreCase("Name")) {
			mElement = Element.ELEM_NAME;
		} else if (localName.equalsIgnoreCase("Spec")) {
			mElement = Element.ELEM_SPEC;
		} else {
			mElement = Element.ELEM_NULL;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// A parser may deliver one element's text in several chunks, so the chunks are appended.
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		String value = mText.toString();
		mText.setLength(0);
		// Text inside Name, Spec and other elements, and an element without text, is ignored.
		if (value.length() == 0) {
			mElement = Element.ELEM_NULL;
		}
		switch(mElement){
		case ELEM_ID:
			// For example, <Id>A</Id><NewVersion>2</NewVersion> holds "A" and then calls
			// addVersion("A", "2"). A second Id that arrives before any NewVersion replaces the
			// held value.
			if (mPrevElement == Element.ELEM_NEW_VERSION) {
				mNewVersionInfo.addVersion(value, mValue);
				mPrevElement = Element.ELEM_NULL;
				mValue = "";
			} else {
				mPrevElement = Element.ELEM_ID;
				mValue = value;
			}
			break;
		case ELEM_NEW_VERSION:
			if (mPrevElement == Element.ELEM_ID) {
				mNewVersionInfo.addVersion(mValue, value);
				mPrevElement = Element.ELEM_NULL;
				mValue = "";
			} else {
				mPrevElement = Element.ELEM_NEW_VERSION;
				mValue = value;
			}
			break;
		default:
			break;
		}
		mElement = Element.ELEM_NULL;
	}

	enum Element{
		ELEM_ID,
		ELEM_NEW_VERSION,
		ELEM_NAME,
		ELEM_SPEC,
		ELEM_NULL,
	}
}
