package com.welvavex.unity.data;

import com.welvavex.common.Platform;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.forms.BaseFormHelper;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.forms.CustomFieldPage;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.util.Tuple;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single feature instance: its attributes, pages, geometry and attachments.
 */
public class FeatureDetail implements Serializable {
	/** serialVersionUID */
	private static final long serialVersionUID = -1L;
	
	/**
	 * The comprehensive info about this instance.
	 */
	protected final FeatureInfo featureInfo;
	
	/**
	 * Local id; getDisplayText falls back to it when both description and serverId are empty.
	 */
	protected long id;
	
	protected final String description;
	
	/**
	 * Null when the feature is built through the short constructor.
	 */
	protected final Long serverId;

	protected BaseDomainItem.Status status;

	protected long formDefinitionId;

	/**
	 * The location of this feature.
	 */
	private MapGeometry geometry;
	
	/**
	 * List of {@link CustomFieldPage} objects, which describe the pages to display to the user.
	 */
	protected final List<CustomFieldPage> pages;
	
	/**
	 * A map containing key value pairs of the attributes for the {@link #featureInfo} object.
	 */
	private final Map<String, CustomFieldData> attributes;

	/**
	 * Collection of attached files.
	 */
	protected List<PhotoAttachmentInfo> attachments;
	
	/**
	 * Collection of signature files.
	 */
	protected final List<PhotoAttachmentInfo> signatures;

	/**
	 * Collection of removed attachments
	 */
	protected final Set<PhotoAttachmentInfo> removedAttachments;
	
	/**
	 * Instantiates a new feature detail object.
	 * @param featureInfo list of validations and info for this form.
	 * @param geometry The location of the geometry.
	 * @param id ID of the selected feature
	 * @param description An optional description....sort of a label for the feature instance.
	 * @param pages List of {@link CustomFieldPage} objects.  Unlike the properties, these also get filtered in the constructor.
	 * @param attributes Map of the attribute properties for this feature instance.
	 */
	public FeatureDetail(FeatureInfo featureInfo,
			MapGeometry geometry,
			long id,
			String description,
			List<CustomFieldPage> pages,
			Map<String, CustomFieldData> attributes)
	{
		// Has no server id and no attachments. Hidden attributes are filtered out and the status
		// is COMPLETE.
		this(featureInfo, geometry, id, null, description, pages, attributes, null, null, null);
	}

	/**
	 * Instantiates a new feature detail object.
	 * @param featureInfo list of validations and info for this form.
	 * @param geometry The location of the geometry.
	 * @param id ID of the selected feature
	 * @param serverId the server id of the feature
	 * @param description An optional description....sort of a label for the feature instance.
	 * @param pages List of {@link CustomFieldPage} objects.  Unlike the properties, these also get filtered in the constructor.
	 * @param attributes List of the attribute properties for this feature instance.
	 * @param attachments
	 * @param signatures
	 * @param removedAttachments
	 */
	public FeatureDetail(FeatureInfo featureInfo,
			MapGeometry geometry,
			long id,
			Long serverId,
			String description,
			List<CustomFieldPage> pages,
			Map<String, CustomFieldData> attributes,
			Collection<PhotoAttachmentInfo> attachments,
			Collection<PhotoAttachmentInfo> signatures,
			Collection<PhotoAttachmentInfo> removedAttachments)
	{
		// Always filters hidden attributes and marks the feature COMPLETE.
		this(featureInfo, geometry, id, serverId, description, pages, attributes, attachments, signatures, removedAttachments, true, BaseDomainItem.Status.COMPLETE);
	}
	
	/**
	 * Instantiates a new feature detail object.
	 * @param featureInfo list of validations and info for this form.
	 * @param geometry The location of the geometry.
	 * @param id ID of the selected feature
	 * @param serverId the server id of the feature
	 * @param description An optional description....sort of a label for the feature instance.
	 * @param pages List of {@link CustomFieldPage} objects.  Unlike the properties, these also get filtered in the constructor.
	 * @param attributes List of the attribute properties for this feature instance.
	 * @param attachments
	 * @param signatures
	 * @param removedAttachments
	 * @param filterHiddenAttributes whether to drop the ignored attributes from the given map
	 */
	public FeatureDetail(FeatureInfo featureInfo,
			MapGeometry geometry,
			long id,
			Long serverId,
			String description,
			List<CustomFieldPage> pages,
			Map<String, CustomFieldData> attributes,
			Collection<PhotoAttachmentInfo> attachments,
			Collection<PhotoAttachmentInfo> signatures,
			Collection<PhotoAttachmentInfo> removedAttachments,
			boolean filterHiddenAttributes,
			BaseDomainItem.Status status)
	{
		this.featureInfo = featureInfo;
		this.status = status;
		// On this path attributes must be non-null. The single page lists every attribute,
		// including hidden ones; filterPages below removes those again.
		if (pages == null) {
			// Without defined pages, all attributes go on a single tab.
			pages = createSinglePageForAllAttributes(attributes);
		}
		
		this.geometry = geometry;
		// When the feature names a geometry field, the value of that attribute replaces the
		// geometry argument and must be a String. The argument is kept only when the attribute is
		// missing, and an error is logged. attributes must be non-null here.
		if (featureInfo != null) {
			String geometryFieldName = featureInfo.getGeometryFieldName();
			if (!TextUtils.isEmpty(geometryFieldName)) {
				CustomFieldData customFieldData = attributes.get(geometryFieldName);
				if (customFieldData == null) {
					LogUtils.e("Unexpected missing geometry attribute '"+geometryFieldName+"'");
				}
				else {
					String geometryStr = (String) customFieldData.getValue();
					this.geometry = MapGeometry.parseJsonGeometry(geometryStr);
				}
			}
		}
		
		this.id = id;

		this.description = description;

		// Without filtering, the caller's map itself is kept, so later setAttribute and
		// setGeometry calls write into it. With filtering, a new HashMap is built, which does not
		// keep the caller's key order.
		if (filterHiddenAttributes) {
			this.attributes = filterHiddenAttributes(attributes);
		}
		else {
			this.attributes = attributes;
		}

		// Must run after this.attributes is settled, because page fields are trimmed against it.
		this.pages = filterPages(pages, this.attributes);

		// The incoming collections are copied, so later changes by the caller do not reach this
		// feature. A null collection becomes an empty one.
		if (attachments == null) {
			this.attachments = new ArrayList<PhotoAttachmentInfo>();
		} else {
			this.attachments = new ArrayList<PhotoAttachmentInfo>(attachments);
		}

		if (signatures == null) {
			this.signatures = new ArrayList<PhotoAttachmentInfo>();
		} else {
			this.signatures = new ArrayList<PhotoAttachmentInfo>(signatures);
		}

		if (removedAttachments == null) {
			this.removedAttachments = new HashSet<PhotoAttachmentInfo>();
		} else {
			this.removedAttachments = new HashSet<PhotoAttachmentInfo>(removedAttachments);
		}
		
		this.serverId = serverId;
	}
	
	/**
	 * Hides the attributes that are intended for display only.
	 * See {@link BaseFormHelper#IGNORED_ATTRIBUTE_NAMES}
	 * @param attributes
	 * @return The filtered list of attributes.
	 */
	private static Map<String, CustomFieldData> filterHiddenAttributes(Map<String, CustomFieldData> attributes) {
		// Names are lowercased before the lookup, so IGNORED_ATTRIBUTE_NAMES must hold lowercase
		// names for an entry to be dropped. A null map gives an empty result.
		Map<String, CustomFieldData> result = new HashMap<String, CustomFieldData>();
		if (attributes != null) {
			for (Map.Entry<String, CustomFieldData> entry : attributes.entrySet()) {
				String fieldName = entry.getKey();
				if (BaseFormHelper.IGNORED_ATTRIBUTE_NAMES.contains(fieldName.toLowerCase())) {
					continue;
				}
				
				CustomFieldData attribute = entry.getValue();
				result.put(fieldName, attribute);
			}
		}
		return result;
	}
	
	/**
	 * If we don't have a defined set of pages for this form, let's just display all the attributes on one page.
	 * @param attributes List of attributes.
	 * @return List of one page.
	 */
	private static List<CustomFieldPage> createSinglePageForAllAttributes(Map<String, CustomFieldData> attributes) {
		List<CustomFieldPage> result = new ArrayList<CustomFieldPage>();
		// attributes must be non-null. The field order follows the map's key order.
		result.add(new CustomFieldPage(Platform.getInstance().getString(R.string.tab_title_general), new ArrayList<String>(attributes.keySet())));
		return result;
	}
	
	/**
	 * Filter the list of pages based on the list of attributes, since we hide a lot of them.
	 * @param pages The original list of pages.
	 * @param attributes The list of attributes.  Can be the filtered or unfiltered list.
	 * @return The filtered list of pages based on the list of attributes.
	 */
	private static List<CustomFieldPage> filterPages(List<CustomFieldPage> pages,
			Map<String, CustomFieldData> attributes)
	{
		List<CustomFieldPage> result = new ArrayList<CustomFieldPage>();
		// Evaluated once for all pages. The "rtus" test below uses the page's original field
		// names, so a page is skipped even when "rtus" itself is not among the attributes.
		boolean shouldShowRtusTab = ConfigData.shouldShowRtusTab(State.getInstance().getCurrentUserId());
		for (CustomFieldPage page: pages) {
			// Pages holding the "rtus" field are skipped unless the current user may see them.
			if (!shouldShowRtusTab && page.getFieldNames().contains("rtus")) {
				continue;
			}
			// Fields keep the page's order, and names missing from attributes are dropped. A page
			// left with no fields is omitted, and its scrollable flag is carried over.
			List<String> newPageFields = new ArrayList<String>();
			for (String fieldName: page.getFieldNames()) {
				if (attributes.containsKey(fieldName)) {
					newPageFields.add(fieldName);
				}
			}
			if (newPageFields.isEmpty()) {
				continue;
			}
			CustomFieldPage newPage = new CustomFieldPage(page.getDescription(), newPageFields, page.isScrollable());
			result.add(newPage);
		}
		if (result.isEmpty()) {
			// We always return at least one page, even if it is empty.
			result.add(new CustomFieldPage(null, new ArrayList<String>()));
		}
		return result;
	}
	
	@Override public String toString() {
		return id+" ["+serverId+"] ('"+description+"') "+getClass().getName();
	}
	
	/**
	 * Gets the text to display for the feature: the description, or else the server id, or else the id.
	 * @return Description to display in the list
	 */
	public String getDisplayText() {
		// Example: with description "" and serverId 1234 the result is "1234". With serverId null
		// and id 7 it is "7".
		String result = description;
		if (TextUtils.isEmpty(result)) {
			if (serverId != null) {
				result = String.valueOf(serverId);
			}
			else {
				result = String.valueOf(id);
			}
		}
		return result;
	}

	/**
	 * Gets the comprehensive info about the form.
	 * @return {@link #featureInfo}
	 */
	public FeatureInfo getFeatureInfo() {
		return featureInfo;
	}
	
	/**
	 * Sets the ID field for the feature.
	 * @param id ID of the feature
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Gets the id.
	 * @return {@link #id}
	 */
	public long getId() {
		return id;
	}

	/**
	 * The geometry retrieved from the server or selected on the map for this form.
	 * @return {@link #geometry}
	 */
	public MapGeometry getGeometry() {
		return geometry;
	}
	
	/**
	 * Assigns the geometry and updates the geometry attribute, if the feature has one.
	 * @param geometry new geometry
	 */
	public void setGeometry(MapGeometry geometry) {
		// The field is updated even when the geometry attribute is missing, in which case only an
		// error is logged. The attribute is replaced by a new CustomFieldData that keeps the old
		// definition. A null geometry stores a null value.
		this.geometry = geometry;
		if (featureInfo != null) {
			String geometryFieldName = featureInfo.getGeometryFieldName();
			if (!TextUtils.isEmpty(geometryFieldName)) {
				CustomFieldData oldAttribute = attributes.get(geometryFieldName);
				if (oldAttribute == null) {
					LogUtils.e("Unexpected missing CustomFieldData for geometry attribute '"+geometryFieldName+"'");
				}
				else {
					AttributeDefinition attributeDefinition = oldAttribute.getAttributeDefinition();
					String geometryStr = null;
					if (geometry != null) {
						geometryStr = geometry.formatJsonGeometry();
					}
					CustomFieldData attribute = new CustomFieldData(attributeDefinition, geometryStr);
					attributes.put(geometryFieldName, attribute);
				}
			}
		}
	}

	/**
	 * Gets the list of pages of the form.
	 * @return {@link #pages}
	 */
	public List<CustomFieldPage> getPages() {
		return pages;
	}

	/**
	 * Gets the custom field data object associated with the given attribute name.
	 * @param columnName Name of the column
	 * @return attribute if it exists in {@link #attributes}
	 */
	public CustomFieldData get(String columnName) {
		 return attributes.get(columnName);
	}
	
	/**
	 * Gets a map of custom field data for the form.
	 * @return Map of attribute name vs. {@link CustomFieldData} object.
	 */
	public Map<String,CustomFieldData> getAttributes() {
		return attributes;
	}

	/**
	 * Gets a map of key value attributes that should be displayed in the list.
	 * @return Map.  Keys are {@link AttributeDefinition} column names.  Values are {@link CustomFieldData} values.
	 */
	protected Map<String,Object> getDisplayAttributes() {
		// LinkedHashMap keeps the iteration order of getDisplayAttributeNames. Names without an
		// attribute are left out, but an attribute whose value is null is kept with a null value.
		Map<String,Object> displayAttributes = new LinkedHashMap<String,Object>();
		if (featureInfo != null) {
			if (featureInfo.getDisplayAttributeNames() != null) {
				CustomFieldData data;
				// No filtering or sorting, just what is in the FeatureInfo.
				for (String name: featureInfo.getDisplayAttributeNames()) {
					data = attributes.get(name);
					if (data != null) {
						displayAttributes.put(name, data.getValue());
					}
				}
			}
		}
		return displayAttributes;
	}
	
	/**
	 * Creates a feature list item based on the current feature detail details.
	 * @return FeatureListItem that can be added to a FeatureList
	 */
	public FeatureListItem createFeatureListItem() {
		return new FeatureListItem(featureInfo, geometry, id, description, getDisplayAttributes(), serverId);
	}

	/**
	 * Assigns an attribute about the feature.
	 * @param attribute {@link CustomFieldData} object
	 */
	public void setAttribute(CustomFieldData attribute) {
		// featureInfo must be non-null here. The geometry is reparsed before the ignored-name
		// check, so it is updated even for a geometry field whose name is ignored.
		String fieldName = attribute.getAttributeDefinition().getColumnName();
		String geometryFieldName = featureInfo.getGeometryFieldName();
		if (!TextUtils.isEmpty(geometryFieldName) && geometryFieldName.equals(fieldName)) {
			String geometryStr = (String) attribute.getValue();
			geometry = MapGeometry.parseJsonGeometry(geometryStr);
		}
		if (BaseFormHelper.IGNORED_ATTRIBUTE_NAMES.contains(fieldName.toLowerCase())) {
			// These attributes come from the form pages, and we just ignore them.
			return;
		}
		// Only keys already present are replaced. Unknown names are logged and discarded, so the
		// set of attribute names stays as it was after construction.
		if (!attributes.containsKey(fieldName)) {
			LogUtils.e("Attempt to set field '"+fieldName+"' which is not already present in the form");
		}
		else {
			attributes.put(fieldName, attribute);
		}
	}
	
	/**
	 * Returns a live, unmodifiable list of files.
	 * @return unmodifiable view of the attachments
	 */
	public List<PhotoAttachmentInfo> getAttachments() {
		// The view follows later add and remove calls. setAttachments replaces the list, so a view
		// taken before that keeps showing the old list.
		return Collections.unmodifiableList(attachments);
	}

	/**
	 * Returns a new, unmodifiable list of form attachments
	 * @return list of form attachments
	 */
	public List<PhotoAttachmentInfo> getFormWideAttachments() {
		return getAttachmentsFilteredByAttribute(null);
	}
	
	/**
	 * Gets a new list of attachments based on attribute id. With a null attribute id, the attachments
	 * not linked to any known attribute (the form attachments) are returned.
	 * 
	 * @param attributeId
	 * @return list of filtered attachments
	 */
	public List<PhotoAttachmentInfo> getAttachmentsFilteredByAttribute(Long attributeId) {
		// find() looks for the prefix anywhere in the name. Example: "IMG_42_site.jpg" gives group
		// 2 "42", which links the file to attribute definition 42.
		Pattern p = Pattern.compile("(IMG_|VID_|DOC_)([0-9]+)_.*");
		ArrayList<PhotoAttachmentInfo> formAttachments = new ArrayList<PhotoAttachmentInfo>();
		Map<Long, Tuple<AttributeDefinition, CustomFieldData, Void>> idLookup = new HashMap<Long, Tuple<AttributeDefinition, CustomFieldData, Void>>();
		Map<Long, ArrayList<PhotoAttachmentInfo>> viewAttachments = new HashMap<Long, ArrayList<PhotoAttachmentInfo>>();
		// Every attribute's definition id gets an empty list up front. A known id with no files
		// therefore yields an empty list rather than null.
		for(Map.Entry<String, CustomFieldData> e : getAttributes().entrySet()) {
			AttributeDefinition attributeDefinition = e.getValue().getAttributeDefinition();
			viewAttachments.put(e.getValue().getAttributeDefinition().getId(), new ArrayList<PhotoAttachmentInfo>());
			idLookup.put(e.getValue().getAttributeDefinition().getId(), new Tuple<AttributeDefinition, CustomFieldData, Void>(attributeDefinition, e.getValue()));
		}
		for(PhotoAttachmentInfo attachment : attachments) {
			String name = attachment.getFile().getName();
			Matcher m = p.matcher(name);
			if(m.find()) {
				String id = m.group(2);
				try {
					// Digits too large for a long throw here. Such an attachment lands in neither
					// the form list nor any attribute list.
					long attributeDefId = Long.parseLong(id);
					Tuple<AttributeDefinition, CustomFieldData, Void> attributeDetails = idLookup.get(attributeDefId);
					if (attributeDetails == null) {
						LogUtils.w("Attachment ["+attachment.getAttachmentData().getId()+"] name ["
								+name+"] couldn't find view for attribute id "+attributeDefId+". Assuming it is a form attachment.");
						formAttachments.add(attachment);
					}
					else {
						viewAttachments.get(attributeDefId).add(attachment);
					}
				} catch (NumberFormatException nfe) {
					LogUtils.w("Parsed attribute id for signature was not a number: "+attachment.getFile().toString()+" id: "+id);
				}
			} else {
				// A name without the prefix pattern counts as a form attachment.
				formAttachments.add(attachment);
			}
		}
        // An attribute id that no attribute has gives a new empty list.
        if(attributeId != null) {
        	return viewAttachments.get(attributeId) == null ? new ArrayList<PhotoAttachmentInfo>() : viewAttachments.get(attributeId);
        }
        return Collections.unmodifiableList(formAttachments);
	}

	/**
	 * Copies the collection, and null becomes empty. removedAttachments is left untouched.
	 */
	public void setAttachments(Collection<PhotoAttachmentInfo> attachments) {
		if (attachments == null) {
			this.attachments = new ArrayList<PhotoAttachmentInfo>();
		} else {
			this.attachments = new ArrayList<PhotoAttachmentInfo>(attachments);
		}
	}
	
    public void addSignature(PhotoAttachmentInfo signature) {
    	if(signatures != null) {
    		signatures.add(signature);
    	}
    }
	
	/**
	 * Returns a new list of attachments whose attachment file type matches the given type, ignoring case.
	 * @param attachmentType
	 * @return unmodifiable list of matching attachments
	 */
	public List<PhotoAttachmentInfo> getAttachments(String attachmentType) {
		List<PhotoAttachmentInfo> attachmentInfoCollection = new ArrayList<PhotoAttachmentInfo>();
		for (PhotoAttachmentInfo photoAttachmentInfo : attachments) {
			if (photoAttachmentInfo.getAttachmentData().getAttachmentFile().getType().equalsIgnoreCase(attachmentType)) {
				attachmentInfoCollection.add(photoAttachmentInfo);
			}
		}
		return Collections.unmodifiableList(attachmentInfoCollection);
	}

	/**
	 * Gets a particular photo attachment.
	 * @param index index as shown in the gallery
	 * @return the item specified by the given index, or null if the index value is past the end of the list.
	 */
	public PhotoAttachmentInfo getAttachment(int index) {
		// index must not be negative, since ArrayList.get throws for it. Only indexes past the end
		// give null.
		if (index < attachments.size()) {
			return attachments.get(index);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Gets a particular photo attachment.
	 * @param index index as shown in the gallery
	 * @return the item specified by the given index, or null if the index value is past the end of the list.
	 */
	public PhotoAttachmentInfo getAttachment(int index, Long attributeId) {
		// The index counts within the filtered list, which is rebuilt from the file names on every
		// call.
		List<PhotoAttachmentInfo> attachmentInfos = getAttachmentsFilteredByAttribute(attributeId);
		if (index < attachmentInfos.size()) {
			return attachmentInfos.get(index);
		}
		else {
			return null;
		}
	}

	/**
	 * Gets a particular signature attachment.
	 * @param index index as shown in the gallery
	 * @return the item specified by the given index, or null if the index value is past the end of the list.
	 */
	public PhotoAttachmentInfo getSignature(int index) {
		if (index < signatures.size()) {
			return signatures.get(index);
		}
		else {
			return null;
		}
	}

	/**
	 * Initialize the removed attachments with the given values.
	 * @param initialRemovedAttachments
	 */
	public void initializeRemovedAttachments(Collection<PhotoAttachmentInfo> initialRemovedAttachments) {
		// The argument must be non-null. Entries are added to those already present, and
		// duplicates collapse by set equality.
		removedAttachments.addAll(initialRemovedAttachments);
	}
	
	/**
	 * Removes a photo attachment from the view item. 
	 * Removed files are placed in the removedAttachments so that they can be deleted from the server if necessary
	 * on save. 
	 * 
	 * @param info
	 * @return true if the attachment was removed successfully
	 */
	public boolean removeAttachment(PhotoAttachmentInfo info) {
		// indexOf uses equals. An attachment that is not in the list gives -1, so the result is
		// false.
		return removeAttachment(attachments.indexOf(info));
	}
	
	/**
	 * Removes a photo attachment from the view item. 
	 * Removed files are placed in the removedAttachments so that they can be deleted from the server if necessary
	 * on save. 
	 * 
	 * @param index
	 * @return true if the attachment was removed successfully
	 */
	public boolean removeAttachment(int index) {
		if (index >= 0 && attachments.size() > index) {
			// The removed entry is kept in removedAttachments so the save can delete it from the
			// server.
			PhotoAttachmentInfo attachment = attachments.remove(index);
			removedAttachments.add(attachment);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Remove a signature from the view item. 
	 * Removed files are placed in the removedAttachments so that they can be deleted from the server if necessary
	 * on save. 
	 * 
	 * @param info
	 * @return true if the signature was removed successfully
	 */
	public boolean removeSignature(PhotoAttachmentInfo info) {
		return removeSignature(signatures.indexOf(info));
	}

	/**
	 * Remove a signature from the view item. 
	 * Removed files are placed in the removedAttachments so that they can be deleted from the server if necessary
	 * on save. 
	 * 
	 * @param index
	 * @return true if the signature was removed successfully
	 */
	public boolean removeSignature(int index) {
		if (index >= 0 && signatures.size() > index) {
			PhotoAttachmentInfo signature = signatures.remove(index);
			removedAttachments.add(signature);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Add an attachment to the view item. 
	 * If the file was removed before, the removed attachment is reactivated instead of creating a new one.
	 * To prevent duplicate attachments being added, the list is checked for uniqueness based on the file. 
	 * 
	 * @param file
	 * @return the added attachment, or null if the file is already in the list
	 */
	public PhotoAttachmentInfo addAttachment(File file) {
		// Duplicates are detected with File.equals, which compares paths.
		boolean unique = true;
		for (PhotoAttachmentInfo existingAttachment : attachments) {
			if (existingAttachment.getFile().equals(file)) {
				unique = false;
				break;
			}
		}
		if (unique) {
			PhotoAttachmentInfo attachment = null;
			// A file that was removed earlier is taken back out of removedAttachments and
			// reactivated, so a save does not delete it. Removing through the iterator avoids a
			// ConcurrentModificationException.
			Iterator<PhotoAttachmentInfo> it = removedAttachments.iterator();
			while (it.hasNext()) {
				PhotoAttachmentInfo removedAttachment = it.next();
				if (removedAttachment.getFile().equals(file)) {
					removedAttachment.getAttachmentData().setName(file.getName());
					removedAttachment.getAttachmentData().setActive(true);
					attachment = removedAttachment;
					it.remove();
					break;
				}
			}
			if (attachment == null) {
				attachment = new PhotoAttachmentInfo(file);
			}

			attachments.add(attachment);
			return attachment;
		} else {
			return null;
		}
	}
	
	/*
	 * Add a signature for the given attribute. Existing signatures of the same attribute with a different
	 * file are moved to the removed attachments, so that only the most recently selected signature remains.
	 */
	public void addSignature(CustomFieldData selectedCustomFieldData, File file) {
		// matches() requires the whole name to match, and the name comes from the attachment data.
		// Example for id 7: "sig_7_a.png" matches, "sig_70_a.png" does not.
		Pattern p = Pattern.compile("sig_" + selectedCustomFieldData.getAttributeDefinition().getId() + "_.*");
		Iterator<PhotoAttachmentInfo> it = signatures.iterator();
		// An exact match returns early. Same-attribute signatures met before it have already moved
		// to removedAttachments, and those after it stay in the list.
		while(it.hasNext()) {
			PhotoAttachmentInfo signature = it.next();
			String name = signature.getAttachmentData().getName();
			Matcher m = p.matcher(name);
			if(m.matches()) {
				if (signature.getFile().equals(file)) {//Exact match. Nothing to do.
					signature.getAttachmentData().setModified();//Mark modified since we may have a new version of the file.
					return;
				} else {//Same attribute but different filename.
					it.remove();
					removedAttachments.add(signature);
				}
			}
		}
		// Reached only when no signature has this exact file.
		signatures.add(new PhotoAttachmentInfo(file));
	}

	public List<PhotoAttachmentInfo> getSignatures() {
		return Collections.unmodifiableList(signatures);
	}

	public Set<PhotoAttachmentInfo> getRemovedAttachments() {
		return Collections.unmodifiableSet(removedAttachments);
	}

	public String getPostLoadScript() {
		// The definition is looked up on every call from formDefinitionId. When no definition
		// exists this returns null; the other script getters do the same, and isScoringEnabled
		// returns false.
		FormDefinitionData formDefinitionData = ConfigData.getFormDefinition(formDefinitionId);
		if (formDefinitionData != null) {
			return formDefinitionData.getPostLoad();
		}
		return null;
	}
	
	public String getPreSaveScript() {
		FormDefinitionData formDefinitionData = ConfigData.getFormDefinition(formDefinitionId);
		if (formDefinitionData != null) {
			return formDefinitionData.getPreSave();
		}
		return null;
	}
	
	public String getOnAttributeChanged() {
		FormDefinitionData formDefinitionData = ConfigData.getFormDefinition(formDefinitionId);
		if (formDefinitionData != null) {
			return formDefinitionData.getOnAttributeChanged();
		}
		return null;
	}

	public boolean isScoringEnabled() {
		FormDefinitionData formDefinitionData = ConfigData.getFormDefinition(formDefinitionId);
		if (formDefinitionData != null) {
			return formDefinitionData.isScoringEnabled();
		}
		
		return false;
	}

	public Long getServerId() {
		return serverId;
	}

	public BaseDomainItem.Status getStatus() {
		return status;
	}

	public void setStatus(BaseDomainItem.Status status) {
		this.status = status;
	}

	/**
	 * Logs the serialized size of each field, then of each attribute.
	 */
	public void debugLogSize() {
		LogUtils.logSerializedSize("  featureInfo", featureInfo);
		LogUtils.logSerializedSize("  description", description);
		LogUtils.logSerializedSize("  geometry", geometry);
		LogUtils.logSerializedSize("  pages", pages);
		LogUtils.logSerializedSize("  attachments", this.attachments);
		LogUtils.logSerializedSize("  signatures", signatures);
		LogUtils.logSerializedSize("  removedAttachments", removedAttachments);
		LogUtils.logSerializedSize("  attributes", attributes);
		
		if (attributes != null) {
			for (CustomFieldData att : attributes.values()) {
				att.debugLogSize();
			}
		}
	}

	public static Long getAttributeIdFromAttachmentName(String fileName) {
		// Only the IMG_ and VID_ prefixes count here, so a DOC_ name returns null. Example:
		// "VID_12_clip.mp4" gives 12.
		Pattern p = Pattern.compile("(IMG_|VID_)([0-9]+)_.*");
		Matcher m = p.matcher(fileName);
		
		// find() accepts the prefix anywhere in the name.
		if(!m.find()) {
			return null;
		}
		
		String id = m.group(2);
		
		Long result = null;
		try {
			// Digits too large for a long throw here, and the method returns null.
			result = Long.parseLong(id);
		} catch (NumberFormatException nfe) {
			return null;
		}
		return result;
	}
}
