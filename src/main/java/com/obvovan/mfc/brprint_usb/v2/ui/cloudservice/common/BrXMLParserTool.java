package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

import android.content.Context;
import android.os.Build;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class BrXMLParserTool {

	private Context mContext = null;

	/**
	 * Until the constructor runs, these hold format templates with %s and %d placeholders.
	 * initFormatString then replaces each one with its formatted CSS or HTML text.
	 */
	private static String FILE_NODE_STYLE = "max-width: %s;height: %dpx;background:#fafafa; border: %dpx solid #cecece;margin: 0 0 %dpx 0; padding: 0;";
	private static String FILE_ICON_STYLE = "display: block;width: %dpx;height: %dpx;float: left;margin: %dpx %dpx %dpx %dpx;padding: 0;";
	private static String FILE_NAME_STYLE = "display: block;width: %s;float: left;height: %dpx;line-height: %dpx;margin: %dpx 0 %dpx 0;font-size: %dpx;color:#6b6b6b; font-family: regular;";
	private static String FILE_SIZE_STYLE = "display: block;width: %s;float: left;height: %dpx;line-height: %dpx;margin: 0 0 0 0;font-size: %dpx;color:#6b6b6b;font-family: regular;";
	private static String FILE_NAME_STYLE_UNSPORT = "display: block;width: %s;float: left;height: %dpx;line-height: %dpx;margin: %dpx 0 %dpx 0;font-size: %dpx;color:#b2b2b2; font-family: regular;";
	private static String FILE_SIZE_STYLE_UNSPORT = "display: block;width: %s;float: left;height: %dpx;line-height: %dpx;margin: 0 0 0 0;font-size: %dpx;color:#b2b2b2;font-family: regular;";
	/**
	 * Used twice in order: first as the template for ENCRYPTION_STYLE, then formatted in place
	 * with the image width.
	 */
	private static String IMG_ICON_STYLE = "max-width:%dpx;margin: 0 0 %dpx %dpx;";
	private static String HTML_BODY_START = "<body style=\"font-size:11px;font-color:#000000;line-height:17px; max-width:%s;margin: %dpx  %dpx 0  %dpx; word-break:break-all\">";
	private static String JS_META_NODE = "<meta content=\"width=device-width,user-scalable=yes\" name=\"viewport\"/> ";
	/**
	 * Appended as the last statement of the injected script, so the file-name ellipsis runs once
	 * when the page loads.
	 */
	private static String JS_FUNCTION_ELLIPSIS = "var mWidth = window.innerWidth / 10 * 7; window.fileNameEllipsis(\"mWidth\");";
	private static String ENCRYPTION_STYLE = "";


	/**
	 * Formats the shared static styles from this context's screen. Because they are static,
	 * building a new instance changes the styles used by every existing instance as well.
	 */
	public BrXMLParserTool(Context aContext) {
		mContext = aContext;
		initFormatString();
	}

	/**
	 * Picks margins, icon sizes and the image width from whether the device is a tablet, its
	 * display width in dip and its SDK level.
	 */
	private void initFormatString() {
		// Resets the templates first. Once formatted, a field contains text such as "100%;", and
		// formatting it again would treat "%;" as a conversion and throw, while other fields would
		// keep stale sizes.
		restoreString();
		int imgWidth = 0;
		// For example this gives "max-width: 100%;height: 74px;...border: 1px solid
		// #cecece;margin: 0 0 14px 0;...".
		FILE_NODE_STYLE = String.format(FILE_NODE_STYLE, "100%", 74, 1, 14);
		FILE_NAME_STYLE = String.format(FILE_NAME_STYLE, "70%", 20, 28, 12, 12, 12);
		FILE_SIZE_STYLE = String.format(FILE_SIZE_STYLE, "70%", 20, 11, 12);
		FILE_NAME_STYLE_UNSPORT = String.format(FILE_NAME_STYLE_UNSPORT, "70%", 20, 28, 12, 12, 12);
		FILE_SIZE_STYLE_UNSPORT = String.format(FILE_SIZE_STYLE_UNSPORT, "70%", 20, 11, 12);
		// Must run before IMG_ICON_STYLE is overwritten below. The result is
		// "max-width:122px;margin: 0 0 0px 0px;".
		ENCRYPTION_STYLE = String.format(IMG_ICON_STYLE, 122, 0, 0);
		if (BrStorageServiceGeneric.isTablet(mContext)) {
			// Tablets get 16px side margins on each side, so 32 is taken off the width. An 800dip
			// screen gives imgWidth 768.
			imgWidth = BrStorageServiceGeneric.windowDefaultDisplayByDip(mContext) - 32;
			FILE_ICON_STYLE = String.format(FILE_ICON_STYLE, 50, 50, 12, 16, 12, 16);
			HTML_BODY_START = String.format(HTML_BODY_START, "100%", 28, 14, 14);
		} else {
			// Before SDK 11, the ellipsis width is computed here in integer dip and passed as a
			// number. Later versions compute it in the page from window.innerWidth.
			if ( Integer.valueOf(Build.VERSION.SDK_INT) < Integer.valueOf(11) ) {
				int width = BrStorageServiceGeneric.windowDefaultDisplayByDip(mContext);
				JS_META_NODE = "<meta content=\"width=device-width, minimum-scale=1.5\" name=\"viewport\"/> ";
				// With a 320dip screen this gives 320 / 10 * 7 = 224, producing
				// window.fileNameEllipsis("224");.
				JS_FUNCTION_ELLIPSIS = String.format("window.fileNameEllipsis(\"%s\");", width / 10 * 7 );
				imgWidth = width - 16;
				FILE_ICON_STYLE = String.format(FILE_ICON_STYLE, 50, 50, 12, 10, 12, 10);
				HTML_BODY_START = String.format(HTML_BODY_START, "100%", 14, 7,7);
			} else {
				imgWidth = BrStorageServiceGeneric.windowDefaultDisplayByDip(mContext) - 16;
				FILE_ICON_STYLE = String.format(FILE_ICON_STYLE, 50, 50, 12, 10, 12, 10);
				HTML_BODY_START = String.format(HTML_BODY_START, "100%", 14, 7,7);
			}
		}
		// With a 360dip phone, imgWidth is 344 and this yields "max-width:344px;margin: 0 0 2px
		// 2px;". Every converted image gets this cap.
		IMG_ICON_STYLE = String.format(IMG_ICON_STYLE, imgWidth, 2, 2);
	}

	/**
	 * Returns null for null input. If the text has no closing en-note tag, the wrapper and scripts
	 * are skipped, but the tag replacement loop below still runs.
	 */
	public String parsingEnmlToHtml( String leftStartTag, String rightEndTag,
			String esList, String dirPath, BrParcelable param ) throws ParserConfigurationException,
			SAXException, IOException, TransformerException {

		int left = 0;
		int middle = 0;
		int rightStartIndex = 0;

		String enmlNode = "";

		String html = esList;
		// add javascript function
		if ( null != esList ) {
			// The three renames apply to the whole string. The new names are not CSS properties,
			// so the note's own font-size, line-height and color declarations stop taking effect
			// and the injected body style governs.
			if ( -1 != esList.indexOf("</en-note>") ) {
				/** change style node */
				html = esList.replaceAll("font-size","fout-size");
				html = html.replaceAll("line-height","line-heigth");
				html = html.replaceAll("color","colol");
				// Only the first opening en-note tag is rewritten. The search for ">" starts after
				// the tag name, so attributes stay inside strnote.
				int startIndex = html.indexOf("<en-note");
				int endIndex = html.indexOf(">", startIndex+"<en-note".length());
				String strnote = html.substring(startIndex, endIndex + ">".length());

				// The opening tag becomes an html tag, followed by a script reading the Android
				// load flag, the viewport meta and the body start. The closing tag becomes the
				// body end plus helper functions. changeImgOnerror picks a damage or loading
				// picture depending on that flag. fileNameEllipsis shortens long names by
				// measuring the digit 4 at 12px and trimming one character at a time, keeping
				// "..." plus the last ten characters.
				html = html.replace(strnote,
						changEnNote(strnote)
						+"<script type=\"text/javascript\">var onerrorFlag = window.Android.getLoadFlag();</script>"
						+ JS_META_NODE
						+ HTML_BODY_START)
						// close the body and append the script functions
						.replace("</en-note>","</body>"
								+"<script type=\"text/javascript\">"
								+"function showAndroidToast(id) {"
								+"var hash = document.getElementById(id).id;"
								+"Android.downloadResource(hash)}"

								+"function changeImgOnerror(name) { "
								+"var obj=document.getElementsByName(name);"
								+"for(var pos=0;pos<obj.length;pos++){ "
								+"if ( window.onerrorFlag > 0 ) { obj[pos].src = 'file:///android_res/drawable/evernote_ic_damage.png';}"
								+ " else { obj[pos].src = 'file:///android_res/drawable/evernote_ic_loadingimg.png';} "
								+"} "
								+"}"

								+"function changeImageSrcByName(name,msrc) { "
								+"var obj=document.getElementsByName(name); "
								+"for(var pos=0;pos<obj.length;pos++){ obj[pos].src = msrc; }"
								+"}"

								+"function changeImageWidth(mwidth) { "
								+"var obj=document.getElementsByTagName(\"img\"); "
								+"for( var pos = 0; pos < obj.length;pos++) { "
								+" obj[pos].style.maxWidth =  mwidth; }"
								+" }"

								+"function fileNameEllipsis(_width) { "
								+"var obj = document.getElementsByName(\"fileNameKey\"); "
								+"var width = window.innerWidth / 10 * 7;"
								+"if ( width > _width ) {width = _width;} "
								+"for( var pos = 0; pos < obj.length; pos++ ) { "
								+"var str = trim( obj[pos].title); "
								+"var length = strLength(str); "
								+"var endStr = \"...\" + str.substring(str.length - 10, str.length ); "
								+"var fontwidth = getFontWidth(\"12\")*length;"
								+"if ( fontwidth > width ) {"
								+"var font = getSubString( width, str, endStr); "
								+"obj[pos].innerHTML = font; }"
								+" else {"
								+"obj[pos].innerHTML = str; } }"
								+" } "

								+" function trim(str) { return str.replace( /(^\\s* )|(\\s*$)/g,\"\" );}"

								+"function getSubString( width, str, endStr ) {"
								+"var newStr = str.substring( 0, str.length - 1 ); "
								+"var nameStr = newStr + endStr;"
								+"var length = strLength( nameStr );"
								+"var fontStr;"
								+"var fontwidth = getFontWidth(\"12\")* length;"
								+"if ( fontwidth > width ) {"
								+"fontStr = getSubString( width, newStr, endStr );} else {"
								+"fontStr = nameStr;}"
								+"return fontStr;}"

					+" function strLength( str ) {"
					+"var totalLen = 0;"
					+"var charCode;"
					+"for( var pos = 0; pos < str.length; pos++ ) {"
					+"charCode =  str.charCodeAt(pos);"
					+"if ( charCode < 0x007f ) {"
					+"totalLen++;"
					+"} else if( (0x0080 <= charCode) && (charCode <= 0x07ff) ){"
					+"totalLen += 2;"
					+"}else if ((0x0800 <= charCode) && (charCode <= 0xffff)){"
					+"totalLen += 3;"
					+"} else{"
					+"totalLen += 4;"
					+"}"
					+"}"
					+"return totalLen;"
					+"}"

					+"function getFontWidth(fontSize){var span = document.getElementById(\"__getwidth\"); if (span == null) {"
					+"span = document.createElement(\"span\");  span.id = \"__getwidth\";  document.body.appendChild(span);  "
					+"span.style.visibility = \"hidden\";  span.style.whiteSpace = \"nowrap\"; }"

					+"span.innerText = \"4\";"
					+"span.style.fontSize = fontSize + \"px\"; return span.offsetWidth; }"

					+ JS_FUNCTION_ELLIPSIS
								+"</script>"
								+"</html>");
			}
		}
		if ( null == esList ) {
			html = null;
			return html;
		}
		// Always searches from the start of the string, so the loop ends only when no leftStartTag
		// is left. Each pass relies on parsingEnmlNode returning text without that tag.
		left = html.indexOf(leftStartTag);
		while (left != -1) {
			rightStartIndex = html.indexOf(rightEndTag, left + leftStartTag.length());
			// closeIndex is the next "<" after the tag name, and gtIndex the next "/>". If "/>"
			// comes first, the node is self-closing, as in <en-media hash="ab"
			// type="image/png"/><br/>.
			int closeIndex = html.indexOf("<", left+leftStartTag.length());
			int gtIndex = html.indexOf("/>", left+leftStartTag.length());
			if (gtIndex != -1) {
				if (gtIndex < closeIndex) {
					middle = gtIndex;
					enmlNode = html.substring(left, middle + "/>".length());
				} else if ( gtIndex > closeIndex && rightStartIndex >= closeIndex ) {
					if (rightStartIndex == -1) {
						// If no end tag is found, the remaining tags are left unconverted and the
						// text is returned as it is.
						return html;
					} else {
						enmlNode = html.substring(left,
								rightStartIndex + rightEndTag.length());
					}
				}
			} else {
				enmlNode = html.substring(left, rightStartIndex
						+ rightEndTag.length());
			}

			// String.replace swaps every identical copy of the node at once, so repeated
			// attachments with the same markup are converted in one pass.
			html = html.replace(enmlNode, parsingEnmlNode(enmlNode, dirPath, param));

			left = html.indexOf(leftStartTag);
		}
		return html;
	}

	/**
	 * The fragment must be well-formed XML on its own, or the parser throws SAXException. Other
	 * root names are serialized back unchanged.
	 */
	public String parsingEnmlNode(String enmlString, String dirPath,
			BrParcelable param) throws ParserConfigurationException,
			SAXException, IOException, TransformerException {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		ByteArrayInputStream is = new ByteArrayInputStream(
				enmlString.getBytes("UTF-8"));
		Document doc = dBuilder.parse(is);

		Element root = doc.getDocumentElement();
		Node node = null;

		if (root.getNodeType() == Node.ELEMENT_NODE) {
			// An en-media element is converted only when it has a type attribute, and its value
			// decides between an image and a file box.
			if ("en-media".equals(root.getNodeName())) {
				int nodeS = root.getAttributes().getLength();
				for (int i = 0; i < nodeS; i++) {
					String nodekey = root.getAttributes().item(i).getNodeName();
					String nodeValue = root.getAttributes().item(i).getNodeValue();
					if ("type".equals(nodekey)) {
						node = parserEnMediaNode(param, doc, root, nodeValue,
								dirPath);
						// The root's parent is the Document itself, so the new element becomes the
						// document element that is serialized below.
						root.getParentNode().replaceChild(node, root);
					}
				}
			} else if ("en-crypt".equals(root.getNodeName())) {
				node = parserEncryptionNode(doc, root);
				root.getParentNode().replaceChild(node, root);
			} else if ("en-todo".equals(root.getNodeName())) {
				node = parserEnTodoNode(doc, root);
				root.getParentNode().replaceChild(node, root);
			}

		}
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer;

		transformer = factory.newTransformer();

		DOMSource source = new DOMSource(doc);
		transformer.setOutputProperty("encoding", "utf-8");
		// Every call writes to the same cache.txt in dirPath and reads it straight back, so calls
		// sharing a dirPath must not overlap.
		String tmpPath  = dirPath +  File.separator + "cache.txt";
		FileOutputStream out = new FileOutputStream(tmpPath);
		StreamResult result = new StreamResult(out);

		transformer.transform(source, result);
		out.flush();
		out.close();

		// Passing true also turns any en-note text into html while the lines are joined.
		String str = readFile(tmpPath, true);
		// Removes the XML declaration only when it appears in exactly this spelling, with no space
		// before encoding.
		str = str.replace("<?xml version=\"1.0\"encoding=\"utf-8\"?>", "");
		return str;
	}

	private Node parserEnMediaNode(BrParcelable param,
			Document doc, Element root, String nodeValue, String dirPath) {
		Node node;
		// BrStorageServiceGeneric.getIsImage decides from the type value alone; every other type
		// becomes a file box.
		if (BrStorageServiceGeneric.getIsImage(nodeValue)) {
			node = parserImageNode(doc, root, nodeValue, dirPath, param);

		} else {
			node = parserFileNode(doc, root, nodeValue, dirPath, param);
		}
		return node;
	}

	public String readFile(String fileName, boolean bl)
			throws IOException {
		File fi = new File(fileName);
		// A missing file yields an empty string rather than an exception.
		if (!fi.exists())
			return "";
		FileInputStream fis = new FileInputStream(fi);
		BufferedReader br = new BufferedReader(new InputStreamReader(fis,
				"UTF-8"));
		String temp = null;
		StringBuilder builder = new StringBuilder("");
		// lines are joined without separators; bl also turns en-note tags into html tags
		while ((temp = br.readLine()) != null) {
			if (bl) {
				temp = changEnNote(temp);
			}
			builder.append(temp);
		}
		br.close();
		return builder.toString();
	}

	public String changEnNote(String s) {
		if (null == s) {
			return "";
		}
		// Replaces every occurrence, so both opening and closing tags become html tags.
		return s.replace("en-note", "html");
	}

	/**
	 * The fixed onclick, type and onerror are set first. Copied attributes cannot override them,
	 * because type is forced to img and any name starting with "on" is skipped.
	 */
	public Node parserImageNode(Document doc, Element root,
			String nodeValue, String dirPath, BrParcelable param) {
		String styleNodeValue = "";
		Element node = doc.createElement("img");
		node.setAttribute("onclick", "showAndroidToast(id)");
		node.setAttribute("type", "img");
		node.setAttribute("onerror","changeImgOnerror(this.name)");
		String nodekey;
		for (int i = 0; i < root.getAttributes().getLength(); i++) {
			nodekey = root.getAttributes().item(i).getNodeName();
			nodeValue = root.getAttributes().item(i).getNodeValue();
			if ("hash".equals(nodekey)) {
				node.setAttribute("id", nodeValue);
				node.setAttribute("src", "file://" + dirPath
						+ File.separator + nodeValue + ".png");
				node.setAttribute("name", nodeValue);
				node.setAttribute("width", "auto");
				node.setAttribute("height", "auto");
			} else if ("type".equals(nodekey)) {
				node.setAttribute(nodekey, "img");
			} else if ("style".equals(nodekey)) {
				styleNodeValue = root.getAttributes().item(i).getNodeValue();
			} else if ("width".equals(nodekey) || "height".equals(nodekey)) {

			} else if (!isEventHandlerAttribute(nodekey)) {
				node.setAttribute(nodekey, nodeValue);
			}
		}
		// The note's own style comes first and the size cap is appended after it. For example,
		// "float:left;" becomes "float:left;max-width:344px;margin: 0 0 2px 2px;".
		styleNodeValue += IMG_ICON_STYLE;
		node.setAttribute("style", styleNodeValue);

		return node;
	}

	private Element parserFileNode(Document doc, Element root,
			String nodeValueS, String dirPath, BrParcelable param) {
		Element parentNode = doc.createElement("div");
		String fileHash = "";
		String nodekey = "";
		String nodeValue = "";
		String fileName = "";
		String fileSize = "";
		String fileIconName = "";
		parentNode.setTextContent("");
		// set parentNode attr
		parentNode.setAttribute("style", FILE_NODE_STYLE);
		// The value attribute keeps the original mime type string on the outer div.
		parentNode.setAttribute("value", nodeValueS);

		// The hash is found before the main loop so that the name and size lookups can run before
		// any icon attribute is built.
		for (int i = 0; i < root.getAttributes().getLength(); i++) {
			nodekey = root.getAttributes().item(i).getNodeName();
			nodeValue = root.getAttributes().item(i).getNodeValue();
			if ("hash".equals(nodekey)) {
				fileHash = nodeValue;
				break;
			}
		}

		fileName = getFileName(param, fileHash);
		fileSize = getFileSize(param, fileHash);

		Element fileIconElment = doc.createElement("img");

		for (int i = 0; i < root.getAttributes().getLength(); i++) {
			nodekey = root.getAttributes().item(i).getNodeName();
			nodeValue = root.getAttributes().item(i).getNodeValue();
			if ("hash".equals(nodekey)) {
				// set the file icon
				String falSty = StorageFileType.getExtByFilename(fileName
						.toString());
				String mimeMsg;
				if (null != falSty) {
					mimeMsg = StorageFileType.EXT2MIME.get(falSty);
				} else {
					mimeMsg = null;
				}
				if ("image/jpeg".equals(mimeMsg) || "image/bmp".equals(mimeMsg)
						|| "image/gif".equals(mimeMsg)
						|| "image/png".equals(mimeMsg)
						|| "image/tiff".equals(mimeMsg)) {
					fileIconName = "file:///" + dirPath + File.separator
							+ nodeValue + ".png";
				} else {
					fileIconName = "file:///" + dirPath + File.separator
							+ nodeValue + fileSize + ".png";
				}

				fileIconElment.setAttribute("id", nodeValue + "img");
				fileIconElment.setAttribute("src", fileIconName);
				fileIconElment.setAttribute("name", nodeValue);

				// set the parent node id
				parentNode.setAttribute("id", nodeValue);

			} else if ("type".equals(nodekey)) {

				// pick the fallback icon from the file's mime type
				String fileSuffix = StorageFileType.getExtByFilename(fileName);
				String mimeMsg;
				if (null != fileSuffix) {
					mimeMsg = StorageFileType.EXT2MIME.get(fileSuffix);
				} else {
					mimeMsg = null;
				}
				// Here fileIconName is reassigned to an onerror script rather than a path. The
				// grayout script marks a type with no matching icon, and such boxes get no
				// onclick.
				fileIconName = getFileIconPath(mimeMsg);
				if ( !"this.onerror=null;this.src='file:///android_res/drawable/evernote_ic_grayout.png'".equals(fileIconName)) {
					parentNode.setAttribute("onclick",
							"showAndroidToast(id)");
				}
				fileIconElment.setAttribute("type", "img");
			} else if ("style".equals(nodekey)) {

			} else if (!isEventHandlerAttribute(nodekey)) {
				fileIconElment.setAttribute(nodekey, nodeValue);
			}
			// These run for every attribute. The final onerror, and the greyed-style check in the
			// two element builders, see the fallback script only if type is visited after hash.
			fileIconElment.setAttribute("style", FILE_ICON_STYLE);
			fileIconElment.setAttribute("onerror", fileIconName);
		}

		parentNode.appendChild(fileIconElment);
		// set the file name
		Element fileNameElement = getFileElement(doc, fileName, fileIconName);

		// set the file size
		Element fileSizeElement = getSizeElement(doc, fileSize, fileIconName);
		// append this element to object parentNode
		parentNode.appendChild(fileNameElement);
		// append this element to object parentNode
		parentNode.appendChild(fileSizeElement);
		return parentNode;
	}

	/** not deal with string length to be 0 */
	private String getFileName(BrParcelable param, String fileHash) {
		// get file name
		Map<String, String> fileMap = param.mMap;
		// Names are stored in param.mMap under the hash followed by "namekey". A missing entry
		// gives an empty name.
		StringBuilder keyName = new StringBuilder();
		keyName.append(fileHash).append("namekey");
		String fileName = fileMap.get(keyName.toString());
		if (null == fileName) {
			fileName = "";
		}

		return fileName;
	}

	private String getFileSize(BrParcelable param, String fileHash) {
		// get file size
		Map<String, String> fileMap = param.mMap;
		StringBuilder keyName = new StringBuilder();
		keyName.append(fileHash).append("sizekey");

		// A missing size falls back to the platform's formatted text for zero bytes.
		String fileSize = fileMap.get(keyName.toString());
		if (null == fileSize) {
			fileSize = Formatter.formatFileSize(mContext, 0L);
		}
		return fileSize;
	}

	// change to Paragraph <p> </p>
	private Element getFileElement(Document doc, String fileName, String iconPath) {
		Element fileNameElement = doc.createElement("P");
		// The grayout script is the only marker of an unsupported type here, which switches the
		// name to the lighter color.
		if ( "this.onerror=null;this.src='file:///android_res/drawable/evernote_ic_grayout.png'".equals(iconPath)) {
			fileNameElement.setAttribute("style", FILE_NAME_STYLE_UNSPORT);
		} else {
			fileNameElement.setAttribute("style", FILE_NAME_STYLE);
		}
		// fileNameEllipsis finds these paragraphs by this name and rebuilds their text from the
		// title.
		fileNameElement.setAttribute("name", "fileNameKey");
		fileNameElement.setAttribute("title", fileName);
		fileNameElement.setTextContent(fileName);
		return fileNameElement;
	}

	private Element getSizeElement(Document doc, String fileSize, String iconPath) {
		Element fileSizeElement = doc.createElement("P");
		// Uses the same grayout check as getFileElement, so a file's name and size are always
		// greyed together.
		if ( "this.onerror=null;this.src='file:///android_res/drawable/evernote_ic_grayout.png'".equals(iconPath)) {
			fileSizeElement.setAttribute("style", FILE_SIZE_STYLE_UNSPORT);
		} else {
			fileSizeElement.setAttribute("style", FILE_SIZE_STYLE);
		}
		fileSizeElement.setTextContent(fileSize);
		return fileSizeElement;
	}

	/**
	 * Replaces encrypted content with a fixed 122px lock image whose click sends the id
	 * evernote_ic_encryption to the Android bridge.
	 */
	public Element parserEncryptionNode(Document doc, Element root) {
		Element node = doc.createElement("img");
		node.setAttribute("id", "evernote_ic_encryption");
		node.setAttribute("type", "img");
		node.setAttribute("src",
				"file:///android_res/drawable/evernote_ic_encryption.png");
		node.setAttribute("onclick", "showAndroidToast(id)");
		node.setAttribute("width", "122px");
		node.setAttribute("height", "auto");
		String nodekey;
		String nodeValue;
		String styleNodeValue = "";
		for (int i = 0; i < root.getAttributes().getLength(); i++) {
			nodekey = root.getAttributes().item(i).getNodeName();
			nodeValue = root.getAttributes().item(i).getNodeValue();
			// Skips any attribute whose name is a suffix of "title", including "title" itself.
			if ("title".endsWith(nodekey)) {

			} else if ("style".equals(nodekey)) {
				styleNodeValue = root.getAttributes().item(i).getNodeValue();
				node.setAttribute(nodekey, nodeValue);
			} else if (!isEventHandlerAttribute(nodekey)) {
				node.setAttribute(nodekey, nodeValue);
			}
		}
		// Whatever style was copied is overwritten here with the note style plus the 122px width
		// and zero margins.
		styleNodeValue += ENCRYPTION_STYLE;
		node.setAttribute("style", styleNodeValue);
		return node;
	}

	// just show checked item in en-note
	private Element parserEnTodoNode(Document doc, Element root) {
		Element node = doc.createElement("input");
		node.setAttribute("type", "checkbox");
		// HTML treats the mere presence of disabled as true, so the checkbox is shown read-only
		// whatever value is set.
		node.setAttribute("disabled", "false");
		String nodekey;
		String nodeValue;
		for (int i = 0; i < root.getAttributes().getLength(); i++) {
			nodekey = root.getAttributes().item(i).getNodeName();
			nodeValue = root.getAttributes().item(i).getNodeValue();
			if ("checked".equals(nodekey)) {
				if ("true".equals(nodeValue)) {
					// Only the exact lowercase value "true" marks the box checked.
					node.setAttribute("checked", "checked");
				}
			}
		}
		return node;
	}

	/**
	 * Maps a mime type to an onerror script that sets a bundled drawable. A null or unlisted type
	 * falls to the grayout icon.
	 */
	private String getFileIconPath(String nodeValue) {
		String sucStr = nodeValue;
		String fileIconName;
		if ("application/vnd.ms-excel".equals(sucStr)
				|| ((null != sucStr && "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
						.equals(sucStr)))) {
			fileIconName = "this.onerror=null;this.src='file:///android_res/drawable/evernote_ic_xls.png'";

		} else if ("application/msword".equals(sucStr)
				|| ((null != sucStr && "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
						.equals(sucStr)))) {
			fileIconName = "this.onerror=null;this.src='file:///android_res/drawable/evernote_ic_doc.png'";

		} else if ("application/vnd.ms-powerpoint".equals(sucStr)
				|| (null != sucStr && "application/vnd.openxmlformats-officedocument.presentationml.presentation"
						.equals(sucStr))) {
			fileIconName = "this.onerror=null;this.src='file:///android_res/drawable/evernote_ic_ppt.png'";

		} else if ("application/pdf".equals(sucStr)) {
			// application/pdf
			fileIconName = "this.onerror=null;this.src='file:///android_res/drawable/evernote_ic_pdf.png'";

		} else if ("text/plain".equals(sucStr)) {
			// text/plain
			fileIconName = "this.onerror=null;this.src='file:///android_res/drawable/evernote_ic_txt.png'";
		} else if ("image/jpeg".equals(sucStr) || "image/bmp".equals(sucStr)
				|| "image/gif".equals(sucStr) || "image/png".equals(sucStr)
				|| "image/tiff".equals(sucStr)) {
			fileIconName = "this.onerror=null;this.src='file:///android_res/drawable/evernote_ic_loadingimg.png'";

		} else {

			fileIconName = "this.onerror=null;this.src='file:///android_res/drawable/evernote_ic_grayout.png'";
		}

		return fileIconName;
	}

	private static boolean isEventHandlerAttribute(String name) {
		// Matches case-insensitively, so "onclick", "OnLoad" and "ONERROR" all return true; null
		// returns false.
		return name != null && name.regionMatches(true, 0, "on", 0, 2);
	}

	/**
	 * Puts every shared template back to its placeholder form so that initFormatString can format
	 * it again.
	 */
	private void restoreString() {

		// 定义笔记笔记本第一部分：控制每个文件的css
		FILE_NODE_STYLE = "max-width: %s;height: %dpx;background:#fafafa; border: %dpx solid #cecece;margin: 0 0 %dpx 0; padding: 0;";

		// 定义笔记笔记本第二部分：控制文件ICON的css
		FILE_ICON_STYLE = "display: block;width: %dpx;height: %dpx;float: left;margin: %dpx %dpx %dpx %dpx;padding: 0;";

		// 定义笔记笔记本第三部分：控制文件名称的css
		FILE_NAME_STYLE = "display: block;width: %s;float: left;height: %dpx;line-height: %dpx;margin: %dpx 0 %dpx 0;font-size: %dpx;color:#6b6b6b; font-family: regular;";

		// 定义笔记笔记本第四部分：控制文件大小的css
		FILE_SIZE_STYLE = "display: block;width: %s;float: left;height: %dpx;line-height: %dpx;margin: 0 0 0 0;font-size: %dpx;color:#6b6b6b;font-family: regular;";

		// 定义文件不支持的文件名 color
		FILE_NAME_STYLE_UNSPORT = "display: block;width: %s;float: left;height: %dpx;line-height: %dpx;margin: %dpx 0 %dpx 0;font-size: %dpx;color:#b2b2b2; font-family: regular;";

		// 定义文件不支持的文件大小 color
		FILE_SIZE_STYLE_UNSPORT = "display: block;width: %s;float: left;height: %dpx;line-height: %dpx;margin: 0 0 0 0;font-size: %dpx;color:#b2b2b2;font-family: regular;";

		// 定义笔记笔记本第五部分：控制图片的css
		IMG_ICON_STYLE = "max-width:%dpx;margin: 0 0 %dpx %dpx;";
		// 定义HTML body 的开始标签
		HTML_BODY_START = "<body style=\"font-size:11px;font-color:#000000;line-height:17px; max-width:%s;margin: %dpx  %dpx 0  %dpx; word-break:break-all\">";

		JS_META_NODE  = "<meta content=\"width=device-width,user-scalable=yes\" name=\"viewport\"/> ";

		JS_FUNCTION_ELLIPSIS = "var mWidth = window.innerWidth / 10 * 7; window.fileNameEllipsis(\"mWidth\");";

		ENCRYPTION_STYLE = "";
	}

}
