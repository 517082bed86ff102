/*
 * Turns an XML layout description into a tree of virtual gamepad elements backed by Android views
 * laid out with Yoga flexbox. build positions the pull parser on the root tag and hands it to
 * parseContainer. That method walks every event and keeps a stack of open Containers, so each
 * Button, Joystick or nested Container is attached to the innermost open one. Views come from the
 * injected factory for buttons and joysticks, and from a new YogaLayout for containers. For each
 * element, parseCommon then copies sizing, flex, margin and alignment attributes onto the Yoga
 * node the parent layout created for that view. Number-valued sizes are treated as dp and
 * converted to pixels.
 */
package com.syvavel.androidsdk.vgamepad;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;

import com.syvavel.androidsdk.om.vgamepad.Button;
import com.syvavel.androidsdk.om.vgamepad.ButtonType;
import com.syvavel.androidsdk.om.vgamepad.Container;
import com.syvavel.androidsdk.om.vgamepad.Element;
import com.syvavel.androidsdk.om.vgamepad.Joystick;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.android.YogaLayout;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LayoutBuilder {
    private static final String TAG = "LayoutParser";

    /**
     * With namespace processing turned off, XmlPullParser expects a null namespace in attribute
     * lookups and in require, so every lookup here passes this null.
     */
    private static final String ns = null;

    /**
     * Creates the views for buttons and joysticks; containers do not go through it.
     */
    private VirtualGamepadViewFactory mFactory;
    /**
     * Passed to every Button and Joystick that the default newButton and newJoystick create.
     */
    private EventHandler mEventHandler;

    public LayoutBuilder(VirtualGamepadViewFactory factory, EventHandler eventHandler) {
        mFactory = factory;
        mEventHandler = eventHandler;
    }

    /**
     * @return The container in the layout, which means stuff that has children
     */
    public Container build(Context context, String data) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing is turned off, so attribute names are matched as written, without
        // any prefix handling.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(data));
        // nextTag advances past the prolog to the root start tag, which parseContainer requires to
        // be a Container; otherwise require throws XmlPullParserException.
        parser.nextTag();
        return build(context, parser);
    }

    /**
     * @return The container in the layout, which means stuff that has children
     */
    public Container build(Context context, XmlPullParser inParser) throws IOException, XmlPullParserException {
        // The parser must already be on a Container start tag, as in the String overload.
        return parseContainer(context, inParser);
    }

    private Container parseContainer(Context context, XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "Container");

        // This is a stack of currently open Containers; the last entry is the parent for any
        // element that starts now.
        List<Container> containers = new ArrayList<>();

        // This is set only when a Container starts while the stack is empty, and stays null if no
        // such element is seen.
        Container rootContainer = null;

        int eventType = parser.getEventType();
        // Parsing runs to the end of the document rather than to the root's end tag, so any events
        // after the root closes are still visited.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                View view = null;
                Element element = null;
                if ("Container".equals(parser.getName())) {
                    Container container = new Container();
                    element = container;
                    // A container's view is its own YogaLayout, and children are later added into
                    // it.
                    view = new YogaLayout(context);
                    container.setYogaLayout((YogaLayout)view);
                } else if ("Button".equals(parser.getName())) {
                    Button button = newButton();
                    element = button;

                    button.setText(parser.getAttributeValue(ns, "text"));
                    button.setImage(parser.getAttributeValue(ns, "image"));
                    button.setAction(parser.getAttributeValue(ns, "action"));

                    // ButtonType.valueOf needs the exact enum constant name; an unknown value is
                    // printed and the button keeps its default type.
                    String type = parser.getAttributeValue(ns, "type");
                    if (type != null) {
                        try {
                            button.setType(ButtonType.valueOf(type));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }

                    view = mFactory.createButton(context, button);
                } else if ("Joystick".equals(parser.getName())) {
                    Joystick joystick = newJoystick();
                    element = joystick;

                    String left = parser.getAttributeValue(ns, "left");
                    // Only the exact string "false" changes the joystick; a missing or other value
                    // leaves Joystick's default.
                    if ("false".equals(left)) {
                        joystick.setLeft(false);
                    }

                    view = mFactory.createJoystick(context, joystick);
                }
                // Tags with other names produce no view or element and are skipped, but since they
                // are not pushed, their child elements still attach to the enclosing Container.
                if (view != null && element != null) {
                    // Containers keep their view through setYogaLayout, so setView is only called
                    // for leaf elements.
                    if (!(element instanceof Container)) {
                        element.setView(view);
                    }
                    // A nested element is added as a child view first, because the parent's
                    // YogaLayout creates the Yoga node for that view, and parseCommon needs that
                    // node.
                    if (containers.size() > 0) {
                        Container containerContainer = containers.get(containers.size() - 1);
                        YogaLayout containerLayout = containerContainer.getYogaLayout();
                        containerLayout.addView(view);
                        YogaNode viewNode = containerLayout.getYogaNodeForView(view);
                        // An element that already has a Yoga node keeps it; otherwise it takes the
                        // node the parent layout created.
                        if (element.getYogaNode() == null) {
                            element.setYogaNode(viewNode);
                        }
                        parseCommon(context, parser, viewNode);
                        containerContainer.addGamepadElement(element);
                    } else {
                        // An element that starts while no Container is open becomes the root only
                        // if it is a Container; a top-level Button or Joystick would be dropped.
                        // The root has no parent layout, so its attributes go to its own
                        // YogaLayout node.
                        if (element instanceof Container) {
                            rootContainer = (Container)element;
                            parseCommon(context, parser, rootContainer.getYogaLayout().getYogaNode());
                        }
                    }
                }
                // The push happens after the element is attached to its parent, so a container is
                // not added into itself.
                if ("Container".equals(parser.getName())) {
                    containers.add((Container)element);
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                // The matching end tag pops the container, so later siblings attach to its parent.
                if ("Container".equals(parser.getName())) {
                    containers.remove(containers.size() - 1);
                }
            }
            // next() steps through every event type; anything other than start and end tags, such
            // as text, is ignored.
            eventType = parser.next();
        }

        return rootContainer;
    }

    /**
     * Can be overridden.
     */
    protected Button newButton() {
        // Subclasses can override this to return their own Button type; the default connects it to
        // the builder's event handler.
        return new Button(mEventHandler);
    }

    /**
     * This is the joystick counterpart of newButton, with the same handler wiring.
     */
    protected Joystick newJoystick() {
        return new Joystick(mEventHandler);
    }

    /**
     * Each attribute is optional and applied on its own; a missing attribute, or a number that
     * does not parse, leaves the node's current value. The returned node is the same one passed
     * in, and callers here ignore it.
     */
    private YogaNode parseCommon(Context context, XmlPullParser parser, YogaNode layoutNode) {
        Resources resources = context.getResources();
        String aspectRatio = parser.getAttributeValue(ns, "aspectRatio");
        if (aspectRatio != null) {
            try {
                // aspectRatio, flexShrink and flexGrow are plain numbers with no unit conversion.
                layoutNode.setAspectRatio(Float.parseFloat(aspectRatio));
            } catch(NumberFormatException e) {
                // Nothing to do
            }
        }

        String flexShrink = parser.getAttributeValue(ns, "flexShrink");
        if (flexShrink != null) {
            try {
                layoutNode.setFlexShrink(Float.parseFloat(flexShrink));
            } catch(NumberFormatException e) {
                // Nothing to do
            }
        }

        String flexGrow = parser.getAttributeValue(ns, "flexGrow");
        if (flexGrow != null) {
            try {
                layoutNode.setFlexGrow(Float.parseFloat(flexGrow));
            } catch(NumberFormatException e) {
                // Nothing to do
            }
        }

        String width = parser.getAttributeValue(ns, "width");
        if (width != null) {
            try {
                // Sizes are read as dp and converted to pixels by the display density; for
                // example, width="48" on a device with density 2.0 gives a Yoga width of 96.
                layoutNode.setWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(width), resources.getDisplayMetrics()));
            } catch(NumberFormatException e) {
                // Nothing to do
            }
        }

        String maxWidth = parser.getAttributeValue(ns, "maxWidth");
        if (maxWidth != null) {
            try {
                layoutNode.setMaxWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(maxWidth), resources.getDisplayMetrics()));
            } catch(NumberFormatException e) {
                // Nothing to do
            }
        }

        String minWidth = parser.getAttributeValue(ns, "minWidth");
        if (minWidth != null) {
            try {
                layoutNode.setMinWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(minWidth), resources.getDisplayMetrics()));
            } catch(NumberFormatException e) {
                // Nothing to do
            }
        }

        String height = parser.getAttributeValue(ns, "height");
        if (height != null) {
            try {
                layoutNode.setHeight(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(height), resources.getDisplayMetrics()));
            } catch(NumberFormatException e) {
                // Nothing to do
            }
        }

        String maxHeight = parser.getAttributeValue(ns, "maxHeight");
        if (maxHeight != null) {
            try {
                layoutNode.setMaxHeight(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(maxHeight), resources.getDisplayMetrics()));
            } catch(NumberFormatException e) {
                // Nothing to do
            }
        }

        String minHeight = parser.getAttributeValue(ns, "minHeight");
        if (minHeight != null) {
            try {
                layoutNode.setMinHeight(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(minHeight), resources.getDisplayMetrics()));
            } catch(NumberFormatException e) {
                // Nothing to do
            }
        }

        // An unrecognised alignSelf value makes yogaAlignFromString return null, and the node is
        // left unchanged.
        String alignSelf = parser.getAttributeValue(ns, "alignSelf");
        if (alignSelf != null) {
            YogaAlign yogaAlign = yogaAlignFromString(alignSelf);
            if (yogaAlign != null) {
                layoutNode.setAlignSelf(yogaAlign);
            }
        }

        // Each margin edge is handled by parseMargin, which also accepts "auto".
        String marginStart = parser.getAttributeValue(ns, "marginStart");
        if (marginStart != null) {
            parseMargin(resources, layoutNode, YogaEdge.START, marginStart);
        }
        String marginEnd = parser.getAttributeValue(ns, "marginEnd");
        if (marginEnd != null) {
            parseMargin(resources, layoutNode, YogaEdge.END, marginEnd);
        }
        String marginTop = parser.getAttributeValue(ns, "marginTop");
        if (marginTop != null) {
            parseMargin(resources, layoutNode, YogaEdge.TOP, marginTop);
        }
        String marginBottom = parser.getAttributeValue(ns, "marginBottom");
        if (marginBottom != null) {
            parseMargin(resources, layoutNode, YogaEdge.BOTTOM, marginBottom);
        }
        String marginHorizontal = parser.getAttributeValue(ns, "marginHorizontal");
        if (marginHorizontal != null) {
            parseMargin(resources, layoutNode, YogaEdge.HORIZONTAL, marginHorizontal);
        }
        String marginVertical = parser.getAttributeValue(ns, "marginVertical");
        if (marginVertical != null) {
            parseMargin(resources, layoutNode, YogaEdge.VERTICAL, marginVertical);
        }

        // Only "row" changes the direction; any other value, or none, keeps Yoga's default, which
        // is a column.
        String direction = parser.getAttributeValue(ns, "direction");
        if ("row".equals(direction)) {
            layoutNode.setFlexDirection(YogaFlexDirection.ROW);
        }

        // justifyContent uses camel-case names for the Yoga constants; unmatched strings,
        // including null, leave it unset.
        String justifyContent = parser.getAttributeValue(ns, "justifyContent");
        if ("flexStart".equals(justifyContent)) {
            layoutNode.setJustifyContent(YogaJustify.FLEX_START);
        } else if ("flexEnd".equals(justifyContent)) {
            layoutNode.setJustifyContent(YogaJustify.FLEX_END);
        } else if ("center".equals(justifyContent)) {
            layoutNode.setJustifyContent(YogaJustify.CENTER);
        } else if ("spaceAround".equals(justifyContent)) {
            layoutNode.setJustifyContent(YogaJustify.SPACE_AROUND);
        } else if ("spaceBetween".equals(justifyContent)) {
            layoutNode.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        } else if ("spaceEvenly".equals(justifyContent)) {
            layoutNode.setJustifyContent(YogaJustify.SPACE_EVENLY);
        }

        // alignItems accepts the same value set as alignSelf.
        String alignItems = parser.getAttributeValue(ns, "alignItems");
        if (alignItems != null) {
            YogaAlign yogaAlign = yogaAlignFromString(alignItems);
            if (yogaAlign != null) {
                layoutNode.setAlignItems(yogaAlign);
            }
        }

        return layoutNode;
    }

    /**
     * "auto" sets an automatic margin on the edge; any other value is parsed as dp and scaled to
     * pixels, and a value that does not parse is printed and ignored.
     */
    private static void parseMargin(Resources resources, YogaNode layoutNode, YogaEdge edge, String marginValue) {
        if ("auto".equals(marginValue)) {
            layoutNode.setMarginAuto(edge);
            return;
        }

        try {
            layoutNode.setMargin(edge, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(marginValue), resources.getDisplayMetrics()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * This maps the camel-case attribute values to Yoga alignments, and returns null for anything
     * else so callers can skip the setter.
     */
    private static YogaAlign yogaAlignFromString(String alignValue) {
        if ("stretch".equals(alignValue)) {
            return YogaAlign.STRETCH;
        } else if ("flexStart".equals(alignValue)) {
            return YogaAlign.FLEX_START;
        } else if ("flexEnd".equals(alignValue)) {
            return YogaAlign.FLEX_END;
        } else if ("center".equals(alignValue)) {
            return YogaAlign.CENTER;
        } else if ("baseline".equals(alignValue)) {
            return YogaAlign.BASELINE;
        }
        return null;
    }
}
