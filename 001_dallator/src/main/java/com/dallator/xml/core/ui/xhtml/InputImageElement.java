/*
 * Shows an image input: the image its src attribute refers to (resolved against the base URI),
 * or its alt text while the image cannot be read. A click sends a click event and submits the
 * form.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Image input form control.
 */
public class InputImageElement extends InputElement {

  private Image image = null;

  private String loadedSource = null;

  private JButton button = null;

  private FileFieldRenderer altRenderer = null;

  public InputImageElement(final FormElementFormatter formatter) {
    super(formatter);
  }

  @Override
  public void init() {
    super.init();
    if (usesComponent()) {
      button = new JButton();
      button.setBorderPainted(false);
      button.setContentAreaFilled(false);
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          onClick();
        }
      });
    }
    else {
      altRenderer = new FileFieldRenderer(formatter);
    }
  }

  @Override
  public void release() {
    image = null;
    loadedSource = null;
    button = null;
    altRenderer = null;
    super.release();
  }

  /**
   * Reads the image of the src attribute when it changed; null when it cannot be read.
   */
  private Image loadImage() {
    String source = getAttribute("src", "");
    if (!source.equals(loadedSource)) {
      loadedSource = source;
      image = null;
      if (source.length() > 0) {
        try {
          String base = getNode().getBaseURI();
          URI uri = (base != null) ? new URI(base).resolve(source) : new URI(source);
          image = ImageIO.read(uri.toURL());
        }
        catch (Exception e) {
          image = null;
        }
      }
    }
    return image;
  }

  @Override
  public void updateStyle() {
    super.updateStyle();
    Image current = loadImage();
    if (usesComponent()) {
      button.setIcon((current != null) ? new ImageIcon(current) : null);
      button.setText((current != null) ? null : getAttribute("alt", ""));
      button.setFont(getFont());
      button.setEnabled(isEnabled());
    }
    else {
      altRenderer.setText(getAttribute("alt", ""));
      altRenderer.setFont(getFont());
      altRenderer.setForeground(getForegroundColor());
      altRenderer.setOpaque(false);
    }
    layout(0, 0);
  }

  @Override
  public void layout(final int availableWidth, final int availableHeight) {
    Image current = loadImage();
    if (current != null) {
      setWidth(getStyleWidth() >= 0 ? getStyleWidth() : current.getWidth(null));
      setHeight(getStyleHeight() >= 0 ? getStyleHeight() : current.getHeight(null));
    }
    else if (usesComponent()) {
      setWidth(button.getPreferredSize().width);
      setHeight(button.getPreferredSize().height);
    }
    else {
      altRenderer.setWidth(getStyleWidth());
      altRenderer.setHeight(getStyleHeight());
      altRenderer.layout();
      setWidth(altRenderer.getWidth());
      setHeight(altRenderer.getHeight());
    }
  }

  @Override
  public void paint(final Graphics2D g) {
    Image current = loadImage();
    if (current != null) {
      g.drawImage(current, 0, 0, getWidth(), getHeight(), null);
    }
    else if (altRenderer != null) {
      altRenderer.paint(g);
    }
  }

  @Override
  public JComponent getComponent() {
    return button;
  }

  /**
   * Reads the image again, as the document gives it.
   */
  @Override
  public void onLoad() {
    loadedSource = null;
    loadImage();
  }

  /**
   * Sends a click event to the element and submits the form.
   */
  public void onClick() {
    XHTMLModule.dispatch(getNode(), "click");
    XHTMLModule module = formatter.getXHTMLModule();
    if (module != null) {
      module.submitForm(formatter.getForm());
    }
  }
}
