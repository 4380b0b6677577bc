package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Content that can appear inside an XML element or as the value of an XML attribute, specifically, a list of fragments that the viewing agent must assemble and display.
 */
public final class Content implements Serializable {

  private static final long serialVersionUID = -4595368242224241895L;
  /**
   * Always an unmodifiable list, so the fragments cannot change after construction and
   * getFragments can hand the list out directly.
   */
  private final List _fragments; // Fragment

  /**
   * Constructs a new Content of the specified fragments
   *
   * @param fragments    The fragments that should be used to construct this Content
   */
  public Content(final List fragments) {
    // Copies before wrapping, so later changes to the caller's list do not show here. A null list
    // throws NullPointerException. The elements themselves are not checked.
    _fragments = Collections.unmodifiableList(new ArrayList(fragments));
  }

  /**
   * Constructs a new Content composed of a single text fragment
   * 
   * @param text    The text that should be used as the content
   */
  public Content(final String text) {
    // Null text is rejected by TextFragment.
    this(new TextFragment(text));
  }

  /**
   * Constructs a new Content composed of a single fragment
   *
   * @param fragment    The fragment that should be used as the content
   */
  public Content(Fragment fragment) {
    // The fragment itself is not checked for null.
    _fragments = Collections.singletonList(fragment);
  }

  /**
   * Gets the list of {@link Fragment}<code>s</code> that compose this content
   *
   * @return The list of {@link Fragment}<code>s</code> that compose this content
   */
  public List getFragments() {
    return _fragments;
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Content)) {
      return false;
    }
    final Content other = (Content)o;
    // Lists compare element by element and in order. new Content("a") equals a Content built from
    // a list holding only new TextFragment("a"), but the same two fragments in swapped order do
    // not match.
    return this.getFragments().equals(other.getFragments());
  }

  public int hashCode() {
    // Uses the list hash, which depends on the same ordered elements that equals compares.
    return this.getFragments().hashCode();
  }

  /**
   * Piece of content that consists entirely of text.
   */
  public static final class TextFragment implements Fragment {
    
    private static final long serialVersionUID = 5701179203324416336L;
    private final String _text;

    /**
     * Constructs a new text fragment with the specified text as content
     *
     * @param text    The text to use as the content for this fragment
     */
    public TextFragment(String text) {
      // Rejecting null lets equals and hashCode use the text without checks.
      if (text == null) {
        throw new NullPointerException();
      }
      _text = text;
    }

    public String getText() {
      return _text;
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof TextFragment)) {
        return false;
      }
      final TextFragment other = (TextFragment)o;
      return this.getText().equals(other.getText());
    }

    public int hashCode() {
      return this.getText().hashCode();
    }
  }

  /**
   * Piece of content that references a resource by URL, to be displayed within the document.
   */
  public static final class ResourceURLFragment implements Fragment {
    
    private static final long serialVersionUID = 5342232926074346681L;
    private final String _resourceURL;

    /**
     * Constructs a new fragment that will reference content located with the specified resource URL.
     *
     * @param resourceURL The URL from which this fragment can download content
     */
    public ResourceURLFragment(String resourceURL) {
      // The same rule applies to the URL, which equals and hashCode dereference.
      if (resourceURL == null) {
        throw new NullPointerException();
      }
      _resourceURL = resourceURL;
    }

    /**
     * The URL from which this content can be downloaded
     */
    public String getResourceURL() {
      return _resourceURL;
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof ResourceURLFragment)) {
        return false;
      }
      final ResourceURLFragment other = (ResourceURLFragment)o;
      return this.getResourceURL().equals(other.getResourceURL());
    }

    public int hashCode() {
      return this.getResourceURL().hashCode();
    }
  }

  /**
   * Piece of content that represents a file upload control on a web page.
   */
  public static final class FileUploadControlFragment implements Fragment {
    
    private static final long serialVersionUID = 7772366053116894722L;
    private final String _elementID;
    private final String _name;
    private final String _acceptedContentTypes;

    /**
     * Constructs a new fragment that represents the specified file upload control
     *
     * @param elementID    The element that this fragment represents
     * @param name         The name of the element from which this fragment represents the content that has been specified for upload
     * @param acceptedContentTypes Content types that specify the file types for which the client will submit the form
     */
    public FileUploadControlFragment(String elementID, String name, String acceptedContentTypes) {
      // Only the element ID is required here. The name and accepted content types are compared
      // through EqualsUtil.
      if (elementID == null) {
        throw new NullPointerException();
      }
      _elementID = elementID;
      _name = name;
      _acceptedContentTypes = acceptedContentTypes;
    }

    /**
     * Content types that specify the file types for which the client will accept to submit a form
     */
    public String getAcceptedContentTypes() {
      return _acceptedContentTypes;
    }

    /**
     * The element that this fragment represents
     */
    public String getElementID() {
      return _elementID;
    }

    /**
     * The name of the fragment from which this fragment represents the content that has been specified for upload
     */
    public String getName() {
      return _name;
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof FileUploadControlFragment)) {
        return false;
      }
      final FileUploadControlFragment other = (FileUploadControlFragment)o;
      return
        this.getElementID().equals(other.getElementID()) &&
        EqualsUtil.equal(this.getName(), other.getName()) &&
        EqualsUtil.equal(this.getAcceptedContentTypes(), other.getAcceptedContentTypes());
    }

    public int hashCode() {
      int hash = 17;
      // Each field adds 37 * h, so the result does not depend on field order.
      hash += 37 * HashCodeUtil.hashCode(this.getElementID());
      hash += 37 * HashCodeUtil.hashCode(this.getName());
      hash += 37 * HashCodeUtil.hashCode(this.getAcceptedContentTypes());
      return hash;
    }
  }

  /**
   * Fragment with no state, so every instance equals every other.
   */
  public static final class MainWindowBodyOrFramesetOnLoadAttributeValueFragment implements Fragment {
      
    private static final long serialVersionUID = 4757314057526197827L;
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      return o instanceof MainWindowBodyOrFramesetOnLoadAttributeValueFragment;
    }
    
    public int hashCode() {
      // A constant hash fits equals, which treats all instances as one value.
      return 0;
    }
  }
  
  public static final class FrameReferenceFragment implements Fragment {

    private static final long serialVersionUID = 1842610473716788936L;
    
    private final String _windowName;

    public FrameReferenceFragment(String windowName) {
      // The window name is stored without a null check.
      _windowName = windowName;
    }

    public String getWindowName() {
      return _windowName;
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof FrameReferenceFragment)) {
        return false;
      }
      final FrameReferenceFragment other = (FrameReferenceFragment)o;
      return EqualsUtil.equal(this.getWindowName(), other.getWindowName());
    }
  
    public int hashCode() {
      return HashCodeUtil.hashCode(this.getWindowName());
    }
  }

  /**
   * Piece of content that represents the URL of a popup window.
   */
  public static final class PopupWindowURLFragment implements Fragment {

    private static final long serialVersionUID = -6273260139421835284L;
    private final WindowName _windowName;

    /**
     * Constructs a new fragment that will reference content located on the specified popup window
     *
     * @param windowName    The name of the popup window.
     */
    public PopupWindowURLFragment(WindowName windowName) {
      _windowName = windowName;
    }

    /**
     * The name of the popup window.
     */
    public WindowName getWindowName() {
      return _windowName;
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      // Requires the exact same class. A null window name equals only another null window name.
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      final PopupWindowURLFragment that = (PopupWindowURLFragment)o;
      if (_windowName != null ? !_windowName.equals(that._windowName) : that._windowName != null) {
        return false;
      }
      return true;
    }
    
    public int hashCode() {
      return HashCodeUtil.hashCode(this.getWindowName());
    }
  }
  
  public static final class LinkFragment implements Fragment {

    private static final long serialVersionUID = 125306421234448775L;
    
    private final String _originalURL;
    private final String _elementID;

    /**
     * Neither argument is checked for null.
     */
    public LinkFragment(String originalURL, String elementID) {
      _originalURL = originalURL;
      _elementID = elementID;
    }

    public String getOriginalURL() {
      return _originalURL;
    }

    public String getElementID() {
      return _elementID;
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof LinkFragment)) {
        return false;
      }
      final LinkFragment other = (LinkFragment)o;
      return
        EqualsUtil.equal(this.getOriginalURL(), other.getOriginalURL()) &&
        EqualsUtil.equal(this.getElementID(), other.getElementID());
    }
  
    public int hashCode() {
      int hash = 17;
      hash += 37 * HashCodeUtil.hashCode(this.getOriginalURL());
      hash += 37 * HashCodeUtil.hashCode(this.getElementID());
      return hash;
    }
  }
  
  /**
   * This class is not final. The getClass test in equals keeps a subclass instance from equaling a
   * base instance.
   */
  public static class AttachmentDownloadURLFragment implements Fragment {
    
    private final WindowName _attachmentWindowName;
    
    public AttachmentDownloadURLFragment(WindowName attachmentWindowName) {
      _attachmentWindowName = attachmentWindowName;
    }
    
    public WindowName getAttachmentWindowName() {
      return _attachmentWindowName;
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      final AttachmentDownloadURLFragment that = (AttachmentDownloadURLFragment)o;
      // Null names match each other, as in PopupWindowURLFragment.
      if (_attachmentWindowName != null ? !_attachmentWindowName.equals(that._attachmentWindowName) : that._attachmentWindowName != null) {
        return false;
      }
      return true;
    }

    public int hashCode() {
      return HashCodeUtil.hashCode(this.getAttachmentWindowName());
    }
  }
  
  /**
   * Content's equals and hashCode go through List's, which call these methods on each fragment.
   * Every implementation must therefore define both by value and keep them consistent with each
   * other.
   */
  public static interface Fragment extends Serializable {

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param obj the reference object with which to compare.
     * @return true if this object is the same as the obj argument.
     */
    boolean equals(Object obj);

    int hashCode();
  }
}
