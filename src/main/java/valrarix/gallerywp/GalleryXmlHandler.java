/*
 * Rebuilds the manager's image list from an XML document with SAX. startDocument replaces
 * manager.images with an empty list, and each start of a GalleryImage element adds one image
 * filled from its attributes. Character data and end tags are ignored, so all image data has to
 * come from attributes.
 */
package valrarix.gallerywp;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class GalleryXmlHandler extends DefaultHandler {

	private GalleryImage currentImage;
	
	final GalleryImageManager manager;
	
	GalleryXmlHandler(GalleryImageManager manager) {
		super();
		
		this.manager = manager;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		
	}

	@Override
	public void endDocument() {
		
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		
	}

	@Override
	public void startDocument() {
		this.manager.images = new ArrayList<GalleryImage>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

        if (localName.equals("GalleryImage")) {
        	this.currentImage = new GalleryImage();
			this.currentImage.filename = attributes.getValue("filename");
			// filesize, width, height, original_width, original_height and added are required: a
			// missing or non-numeric value makes parseInt or parseLong throw
			// NumberFormatException, which propagates out of the handler and stops the parse.
			this.currentImage.fileSize = Long.parseLong(attributes.getValue("filesize"));
			this.currentImage.width = Integer.parseInt(attributes.getValue("width"));
			this.currentImage.height = Integer.parseInt(attributes.getValue("height"));
			this.currentImage.originalWidth = Integer.parseInt(attributes.getValue("original_width"));
			this.currentImage.originalHeight = Integer.parseInt(attributes.getValue("original_height"));
			this.currentImage.sourceUrl = attributes.getValue("source_url");
			this.currentImage.origin = attributes.getValue("origin");
			this.currentImage.extraUrl = attributes.getValue("extra_url");
			// Optional attributes are assigned only when present, so a missing one leaves the
			// GalleryImage default in place.
			if(attributes.getValue("source_user") != null) {
				this.currentImage.sourceUser = attributes.getValue("source_user");
			}
			// parseBoolean gives false for a missing value or any text other than "true" in any
			// case, so display is then false.
			this.currentImage.display = Boolean.parseBoolean(attributes.getValue("display"));
			// added and removed are read as milliseconds since the epoch.
			this.currentImage.added = new Date(Long.parseLong(attributes.getValue("added")));
			if(attributes.getValue("removed") != null) {
				this.currentImage.removed = new Date(Long.parseLong(attributes.getValue("removed")));
			}
			if(attributes.getValue("removed_by_user") != null) {
				this.currentImage.removedByUser = Boolean.parseBoolean(attributes.getValue("removed_by_user"));
			}
			this.manager.images.add(this.currentImage);
		}
        
	}

}
