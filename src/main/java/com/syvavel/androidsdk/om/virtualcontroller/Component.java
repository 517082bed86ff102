/*
 * Describes one virtual-controller component as Gson reads it: an id, a Position, a layout type
 * kept as its raw string, a list of Element entries and free-form string parameters. Each call to
 * getLayoutType turns the raw string into the nested LayoutType enum by matching the wire strings
 * the constants carry. Equality, hashing and toString cover all five fields.
 */
package com.syvavel.androidsdk.om.virtualcontroller;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class Component implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("position")
    private Position position;

    @SerializedName("layoutType")
    private String layoutType;

    /**
     * The JSON key is "elements" while the field name is singular; getElements and getElement both
     * return this same list.
     */
    @SerializedName("elements")
    private List<Element> element;

    @SerializedName("params")
    private HashMap<String, String> params;

    public Component() {
    }

    public Component(String id, Position position, String layoutType, List<Element> element, HashMap<String, String> params) {
        this.id = id;
        this.position = position;
        this.layoutType = layoutType;
        this.element = element;
        this.params = params;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * Returns the string exactly as received, which stays available even when getLayoutType finds
     * no matching constant.
     */
    public String getLayoutTypeOrigin() {
        return layoutType;
    }
    public LayoutType getLayoutType() {
        // Resolved again on every call rather than cached, so setLayoutType takes effect at once;
        // callers must handle a null result for unknown strings.
        return LayoutType.typeOf(layoutType);
    }

    public void setLayoutType(String layoutType) {
        this.layoutType = layoutType;
    }

    public List<Element> getElements() {
        return element;
    }

    public void setElement(List<Element> element) {
        this.element = element;
    }

    public List<Element> getElement() {
        return element;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Component component = (Component) o;
        // Objects.equals compares the list and the map by content, so two components parsed from
        // the same JSON are equal even as distinct instances.
        return Objects.equals(id, component.id) && Objects.equals(position, component.position) && Objects.equals(layoutType, component.layoutType) && Objects.equals(element, component.element) && Objects.equals(params, component.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, position, layoutType, element, params);
    }

    @Override
    public String toString() {
        return "Component{" +
                "id='" + id + '\'' +
                ", position=" + position +
                ", layoutType='" + layoutType + '\'' +
                ", element=" + element +
                ", params=" + params +
                '}';
    }

    public enum LayoutType {
        /**
         * The wire string need not match the constant name: "MouseDrag&Drop" resolves to
         * MouseDragAndDrop, while the text "MouseDragAndDrop" resolves to nothing.
         */
        MouseDragAndDrop("MouseDrag&Drop"),
        MouseTrackPad("MouseTrackPad"),
        ButtonZone("ButtonZone"),
        ButtonSquare("ButtonSquare"),
        ButtonCircle("ButtonCircle"),
        GamePadAutoDraw("GamePadAutoDraw"),
        GamePadAutoDrawStatic("GamePadAutoDrawStatic"),
        Joystick("Joystick"),
        SimpleButton("SimpleButton"),
        SwipeZone("SwipeZone"),
        Mouse("Mouse"),
        Button("Button"),
        TouchScreen("TouchScreen"),
        UnactiveZone("UnactiveZone"),
        ShowVirtualPad("ShowVirtualPad")
        ;

        private String layoutType;

        LayoutType() {
        }

        LayoutType(String layoutType) {
            this.layoutType = layoutType;
        }

        public String getLayoutType() {
            return layoutType;
        }

        public void setLayoutType(String layoutType) {
            this.layoutType = layoutType;
        }

        public static LayoutType typeOf(String layoutType) {
            // A linear, case-sensitive scan over the wire strings; "button" or a null input
            // matches no constant and yields null.
            for (LayoutType value : LayoutType.values()) {
                if (value.getLayoutType().equals(layoutType)) {
                    return value;
                }
            }
            return null;
        }
    }
}
