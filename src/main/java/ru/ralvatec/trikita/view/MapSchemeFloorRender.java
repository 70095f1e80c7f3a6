/*
 * Draws one building floor on an Android Canvas from data loaded in the constructor through
 * ObjectsDatabaseHelper. renderScheme must run before draw: it turns each object's SVG outline
 * into a cached Path, fits the object's name into its text box, and parses image SVG into
 * Pictures, notifying a listener once per object. draw paints the frame, shapes, images, names
 * above a zoom threshold, the route from Core.navigationModel, and the selection highlight. The
 * callout methods draw in screen space and store label boxes and a density scale. The tap tests
 * getSelectedPlanObject and getLiftObject read these, so a callout must be drawn before its tap
 * test can match.
 */
package ru.ralvatec.trikita.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.managers.Core;
import ru.ralvatec.trikita.managers.FontManager;
import ru.ralvatec.trikita.managers.Utils;
import ru.ralvatec.trikita.model.FloorModel;
import ru.ralvatec.trikita.model.NavigationModel;
import ru.ralvatec.trikita.model.PlanObject;
import ru.ralvatec.trikita.model.PlanObjectDescription;
import ru.ralvatec.trikita.model.PlanObjectImage;
import ru.ralvatec.trikita.model.Waypoint;
import ru.ralvatec.trikita.svgparser.SVGParser;

public class MapSchemeFloorRender {

    /**
     * Kind value of the plan objects that taps can select.
     */
    private static final String LOCATION_LAYER = "location";
    /**
     * Route icon choice for drawLabelOnObject: none draws a text box, while from and to draw a pin
     * bitmap.
     */
    public static final int ROUTE_ICON_NONE = 0;
    public static final int ROUTE_ICON_FROM = 1;
    public static final int ROUTE_ICON_TO = 2;

    /**
     * Margin added on every side of the floor frame, and the overlap used when drawing a callout's
     * pointer triangle.
     */
    private static final float FRAME_THICKNESS = 2f;
    /**
     * Screen density at which callouts are drawn at scale 1; callouts are scaled by the canvas
     * density divided by this value.
     */
    private static final int DEFAULT_DENSITY = 240;
    /**
     * Padding between label text and its box edge; it also sizes the chevron in drawLabel.
     */
    private static final int TEXT_PADDING = 20;
    private static final float SELECTED_TEXT_SIZE = 20f;

    /**
     * Floor image size from the database, with the origin at 0,0.
     */
    private RectF schemeBounds;

    private final Paint navigationPaint;
    private final Paint defaultPaint;
    private final Paint arrowWhiteShadow;
    private final Paint arrow;

    private final TextPaint measureTextPaint;

    private final TextPaint textPaint;
    private final TextPaint selectedObjectTextPaint;

    private final int frameColor;
    /**
     * Plan objects of this floor only. renderScheme caches paths and text layout on these same
     * instances, which draw and the tap tests later read.
     */
    private ArrayList<PlanObject> planObjects;
    /**
     * Images for all plan objects, loaded without a floor filter and matched to objects by
     * planObjectId.
     */
    private ArrayList<PlanObjectImage> planObjectImages;
    private ArrayList<FloorModel> floors;
    private int floorId;
    private Context context;
    private PlanObject currentSelectedObject;
    /**
     * Density scale of the last drawn callout; tap tests divide screen offsets by it to get back
     * into unscaled label space.
     */
    float scaleRatio = 1.0f;
    /**
     * Box from the most recent drawLabel call, in label space with the anchor at 0,0 before
     * density scaling.
     */
    private Rect selectedObjectBounds;
    private final int selectedColor;
    /**
     * Copy of the floor-change callout box; because it is a copy, later drawLabel calls leave it
     * unchanged.
     */
    private RectF liftRect;

    public interface OnObjectRenderedListener {
        void onObjectRendered();
    }

    public RectF getBounds() {
        return this.schemeBounds;
    }

    /**
     * Scans the whole image list on each call and returns a new list, which is empty when the
     * object has no images.
     */
    public ArrayList<PlanObjectImage> getPlanObjectImages(PlanObject planObject) {

        ArrayList<PlanObjectImage> objectImages = new ArrayList<PlanObjectImage>();
        for (PlanObjectImage image : planObjectImages) {
            if (image.planObjectId == planObject.id)
                objectImages.add(image);
        }

        return objectImages;
    }

    public int getFloorId() {
        return this.floorId;
    }

    /**
     * Maps a screen tap back into plan coordinates with the inverse image matrix. Returns the
     * first location object in list order that meets three tests: its bounding box strictly
     * contains the point, Utils.pointBelongsLocation accepts it, and it has a description.
     * Otherwise returns null.
     */
    public PlanObject getTappedPlanObject(float x, float y, Matrix imageMatrix) {

        Matrix inversedMatrix = new Matrix();
        // Matrix.invert returns false for a singular matrix and leaves inversedMatrix as identity,
        // so the tap is then used unmapped.
        imageMatrix.invert(inversedMatrix);
        float[] pointsArray = new float[]{x, y};
        inversedMatrix.mapPoints(pointsArray);
        float newX = pointsArray[0];
        float newY = pointsArray[1];

        for (PlanObject planObject : planObjects) {
            // The cheap box test runs first, so the precise shape test runs only for objects whose
            // box holds the point.
            if (planObject.kind.equals(LOCATION_LAYER) && newX > planObject.x && newX < planObject.x + planObject.width && newY > planObject.y && newY < planObject.y + planObject.height && Utils.pointBelongsLocation(new Point((int) newX, (int) newY), planObject)) {
                // One database lookup per candidate; objects without a description are passed over
                // and the scan continues.
                PlanObjectDescription planObjectDescription = ObjectsDatabaseHelper.instance(context).getPlanObjectDescription(planObject);
                if (planObjectDescription != null) {
                    return planObject;
                }
            }
        }
        return null;
    }

    /**
     * Hit test for the selection callout. The tap is moved into the callout's own space, with the
     * anchor at 0,0 and density scaling removed, and compared with selectedObjectBounds. Returns
     * null when nothing is selected or no callout has been drawn yet.
     */
    public PlanObject getSelectedPlanObject(float x, float y, Matrix imageMatrix) {

        if(currentSelectedObject == null)
            return null;

        if(selectedObjectBounds == null)
            return null;

        // The anchor is the one drawObjectSelection draws the label at.
        float[] planObjectCoordinates = new float[]{currentSelectedObject.centerX, currentSelectedObject.centerY};
        if (currentSelectedObject.layout != null && !currentSelectedObject.layout.equals("") && !currentSelectedObject.layout.equals("none"))
            planObjectCoordinates = getLayoutCenter(currentSelectedObject);
        // Moves the anchor from plan to screen coordinates, the same mapping drawObjectSelection
        // applies before translating the canvas.
        imageMatrix.mapPoints(planObjectCoordinates);
        // Example: a tap at 300,500 with the anchor on screen at 280,520 and scaleRatio 2 gives a
        // local point of 10,-10.
        x = (x - planObjectCoordinates[0]) / scaleRatio;
        y = (y - planObjectCoordinates[1]) / scaleRatio;
        // Edges are exclusive, so a tap exactly on the border misses.
        if(x > selectedObjectBounds.left && x < selectedObjectBounds.right && y > selectedObjectBounds.top && y < selectedObjectBounds.bottom) {
            return currentSelectedObject;
        }

        return null;
    }

    /**
     * Hit test for the floor-change callout drawn by drawFloorLift, using liftRect in the same
     * local space as getSelectedPlanObject. Returns the floor transition that starts on this
     * floor, or null.
     */
    public NavigationModel.NavigateBetweenFloors getLiftObject(float x, float y, Matrix imageMatrix) {

        if(Core.navigationModel == null)
            return null;

        if(liftRect == null)
            return null;

        NavigationModel.NavigateBetweenFloors neededFloorInfo = null;
        // There is no break, so when several transitions start on this floor the last one in the
        // list is used.
        for(NavigationModel.NavigateBetweenFloors info : Core.navigationModel.floorNavigation) {
            if(info.fromFloorWaypoint.floorId == floorId) {
                neededFloorInfo = info;
            }
        }

        if(neededFloorInfo == null)
            return null;

        float[] planObjectCoordinates = new float[]{neededFloorInfo.fromFloorWaypoint.x, neededFloorInfo.fromFloorWaypoint.y};
        imageMatrix.mapPoints(planObjectCoordinates);
        x = (x - planObjectCoordinates[0]) / scaleRatio;
        y = (y - planObjectCoordinates[1]) / scaleRatio;
        if(x > liftRect.left && x < liftRect.right && y > liftRect.top && y < liftRect.bottom) {
            return neededFloorInfo;
        }

        return null;
    }

    /**
     * Reads all plan data for the floor at once and prepares every Paint; there are no object
     * paths until renderScheme builds them.
     */
    public MapSchemeFloorRender(int floorId, Context context) {

        this.floorId = floorId;
        this.context = context;

        Point imageSize = ObjectsDatabaseHelper.instance(context).getFloorImageSize(floorId);
        schemeBounds = new RectF(0, 0, imageSize.x, imageSize.y);
        planObjects = ObjectsDatabaseHelper.instance(context).getPlanObjectsForFloor(floorId);

        planObjectImages = ObjectsDatabaseHelper.instance(context).getImages();
        floors = ObjectsDatabaseHelper.instance(context).getFloors();

        frameColor = context.getResources().getColor(R.color.map_back);
        selectedColor = context.getResources().getColor(R.color.selected_colour);

        measureTextPaint = new TextPaint();
        measureTextPaint.setStyle(Paint.Style.FILL);
        measureTextPaint.setStrokeWidth(1.0f);
        measureTextPaint.setAntiAlias(true);
        measureTextPaint.setTypeface(FontManager.instance(context).getHelveticaFont());

        defaultPaint = new Paint();
        defaultPaint.setStyle(Paint.Style.FILL);
        defaultPaint.setColor(frameColor);
        defaultPaint.setStrokeWidth(FRAME_THICKNESS);
        defaultPaint.setAntiAlias(true);

        navigationPaint = new Paint();
        navigationPaint.setColor(Color.BLUE);
        navigationPaint.setStrokeWidth(3f);
        navigationPaint.setDither(true);
        navigationPaint.setStyle(Paint.Style.STROKE);
        navigationPaint.setStrokeJoin(Paint.Join.ROUND);
        navigationPaint.setStrokeCap(Paint.Cap.ROUND);
        navigationPaint.setAntiAlias(true);

        arrowWhiteShadow = new Paint();
        arrowWhiteShadow.setColor(Color.WHITE);
        arrowWhiteShadow.setAntiAlias(true);

        // White and blue arrowheads of the same shape are stamped every 200 units along the route.
        // Phases 30 and 32 place the two sets of stamps 2 units apart along the path; the white
        // stamps are drawn first, under the blue ones.
        Path arrowPath1 = makeConvexArrow(10, 6);
        PathEffect pe1 = new PathDashPathEffect(arrowPath1, 200, 30, PathDashPathEffect.Style.ROTATE);
        arrowWhiteShadow.setPathEffect(pe1);

        arrow = new Paint();
        arrow.setColor(Color.BLUE);
        arrow.setAntiAlias(true);
        Path arrowPath = makeConvexArrow(10, 6);
        PathEffect pe = new PathDashPathEffect(arrowPath, 200, 32, PathDashPathEffect.Style.ROTATE);
        arrow.setPathEffect(pe);

        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(1.0f);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(FontManager.instance(context).getHelveticaFont());
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        selectedObjectTextPaint = new TextPaint();
        selectedObjectTextPaint.setStyle(Paint.Style.FILL);
        selectedObjectTextPaint.setStrokeWidth(1.0f);
        selectedObjectTextPaint.setColor(Color.BLACK);
        selectedObjectTextPaint.setTypeface(FontManager.instance(context).getHelveticaFont());
        selectedObjectTextPaint.setAntiAlias(true);
        selectedObjectTextPaint.setTextAlign(Paint.Align.CENTER);
        selectedObjectTextPaint.setTextSize(SELECTED_TEXT_SIZE);
    }

    /**
     * Builds what draw needs for every plan object. The name layout is computed only when
     * displayedText is still null and the object has no images, so objects with images get no name
     * and a repeat call keeps text already set.
     */
    public void renderScheme(OnObjectRenderedListener listener) {
        for (PlanObject planObject : planObjects) {

            // The SVG outline is relative to the object, so it is shifted by the object's x and y
            // into plan coordinates; the path is rebuilt on every call.
            Path path = SVGParser.parseSimplePath(planObject.svg);
            path.offset(planObject.x, planObject.y);
            planObject.drawingPath = path;

            ArrayList<PlanObjectImage> objectImages = getPlanObjectImages(planObject);

            if (planObject.displayedText == null && objectImages.size() == 0) {
                PlanObjectDescription planObjectDescription = ObjectsDatabaseHelper.instance(context).getPlanObjectDescription(planObject);
                if (planObjectDescription != null) {
                    planObject.displayedText = planObjectDescription.name_ru;

                    int textLeft = 0;
                    int textTop = 0;
                    int textWidth = 0;
                    int textHeight = 0;

                    // Without a layout, the text box covers the object's whole bounding box with
                    // no rotation.
                    if (planObject.layout == null || planObject.layout.equals("") || planObject.layout.equals("none")) {
                        textLeft = 0;
                        textTop = 0;
                        textWidth = planObject.width;
                        textHeight = planObject.height;
                        planObject.textRect = new Rect(textLeft, textTop, textLeft + textWidth, textTop + textHeight);
                        planObject.textRotation = 0;
                    } else {
                        // Layout is "left,top,width,height,rotation" as integers relative to the
                        // object, with rotation in degrees. A non-integer part throws
                        // NumberFormatException, and fewer than five parts throw
                        // ArrayIndexOutOfBoundsException; neither is caught here.
                        String[] params = planObject.layout.split(",");
                        textLeft = Integer.parseInt(params[0]);
                        textTop = Integer.parseInt(params[1]);
                        textWidth = Integer.parseInt(params[2]);
                        textHeight = Integer.parseInt(params[3]);
                        planObject.textRect = new Rect(textLeft, textTop, textLeft + textWidth, textTop + textHeight);
                        planObject.textRotation = Integer.parseInt(params[4]);
                    }

                    Rect bounds = new Rect();
                    // Measuring at size 1 makes each ratio the text size that fills that dimension
                    // of the box; readTextHeight comes from integer bounds, so at this size it is
                    // a small whole number.
                    measureTextPaint.setTextSize(1.0f);
                    measureTextPaint.getTextBounds(planObject.displayedText, 0, planObject.displayedText.length(), bounds);
                    int readTextHeight = bounds.bottom - bounds.top;
                    float readTextWidth = measureTextPaint.measureText(planObject.displayedText);
                    // An empty name measures 0 high, and the float division then gives infinity.
                    float heightRatio = (float) textHeight / readTextHeight;
                    float widthRatio = textWidth / readTextWidth;
                    // The smaller ratio makes the text fit both ways. Example: a 120 by 30 box
                    // with text 6 wide and 1 high at size 1 gives ratios 20 and 30, so textSize is
                    // 20.
                    planObject.textSize = Math.min(heightRatio, widthRatio);
                }
            }

            // parse svg images
            for (PlanObjectImage image : objectImages) {

                // Parsed Pictures are cached on the image. A failed parse, including an exception
                // thrown by reformatSvgStringIfNeeded, is logged and leaves imagePicture null.
                // draw then skips that image, and the next renderScheme call tries it again.
                if (image.imagePicture == null)
                    try {

                        String reformatedSvg = reformatSvgStringIfNeeded(image.svg);

                        image.imagePicture = SVGParser.getSVGFromString(reformatedSvg).getPicture();
                    } catch (Exception ex) {
                        Log.e(MapSchemeFloorRender.class.getSimpleName(), "Broken image id = " + image.planObjectId);
                        Log.e(MapSchemeFloorRender.class.getSimpleName(), ex.toString());
                    }

            }

            // Called for every object, even one with nothing to parse, so the number of callbacks
            // equals the number of plan objects.
            listener.onObjectRendered();
        }
    }

    // Adds width/height taken from viewBox to the svg tag when they are missing,
    // or wraps the content in an empty svg tag when no svg tag is found.
    private String reformatSvgStringIfNeeded(String svgString){
        // Inspects only the first svg start tag. Parser errors are printed and leave the input
        // unchanged, apart from the wrapping below when no svg tag was reached before the error.
        String answer = svgString;
        Boolean isSvgFounded = false;

        try {

            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);
            XmlPullParser xpp = xmlPullParserFactory.newPullParser();
            xpp.setInput( new StringReader ( svgString ) );
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {

                if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("svg")) {

                    isSvgFounded = true;
                    Boolean isWidthAttributeExists = false;
                    // Either width or height counts, so a tag with only one of them is left
                    // unchanged.
                    for(int i =0; i < xpp.getAttributeCount(); i++) {
                        String name = xpp.getAttributeName(i).toLowerCase();
                        if(name.equals("width") || name.equals("height")) {
                            isWidthAttributeExists = true;
                            break;
                        }
                    }

                    if(!isWidthAttributeExists) {
                        String viewBoxValue = xpp.getAttributeValue(null,"viewBox");
                        if(viewBoxValue != null) {
                            // Four values "minX minY width height", split by spaces and/or commas.
                            // Example: "0 0 24 16" yields width="24" height="16".
                            String[] valuesArray = viewBoxValue.trim().split("[\\s,]+");
                            String width = valuesArray[2];
                            String height = valuesArray[3];
                            String widthHeightAttribute = "width=\"" + width + "\" height=\"" + height + "\" ";
                            // Only text written as "<svg " with a trailing space matches, and
                            // every such occurrence in the string gets the attributes. A viewBox
                            // with fewer than four values throws ArrayIndexOutOfBoundsException,
                            // which reaches the catch in renderScheme.
                            answer = answer.replace("<svg ", "<svg " + widthHeightAttribute);
                        }
                    }
                    break;
                }

                xpp.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Content without an svg element is wrapped in a zero-size svg element.
        if(!isSvgFounded) {
            answer = "<svg " + " width=\"0\" height=\"0\">" + answer + "</svg>";
        }

        return answer;
    }

    /**
     * Draws in plan coordinates in this order: frame, shapes, images, names, route, selection
     * highlight, with each layer painting over the earlier ones. defaultPaint is shared by all
     * steps and keeps its last style, colour and stroke width, so each step sets what it relies
     * on.
     */
    public void draw(Canvas canvas, float scale) {

        // draw background frame
        defaultPaint.setStyle(Paint.Style.FILL);
        defaultPaint.setColor(frameColor);
        // Fills and then strokes the same rectangle, which is FRAME_THICKNESS larger than the
        // floor on each side.
        canvas.drawRect(schemeBounds.left - FRAME_THICKNESS, schemeBounds.top - FRAME_THICKNESS, schemeBounds.right + FRAME_THICKNESS, schemeBounds.bottom + FRAME_THICKNESS, defaultPaint);
        defaultPaint.setColor(frameColor);
        defaultPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(schemeBounds.left - FRAME_THICKNESS, schemeBounds.top - FRAME_THICKNESS, schemeBounds.right + FRAME_THICKNESS, schemeBounds.bottom + FRAME_THICKNESS, defaultPaint);

        for (PlanObject planObject : planObjects) {
            if (planObject.drawingPath != null) {
                defaultPaint.setStyle(Paint.Style.FILL);
                defaultPaint.setColor(Utils.parseColor(planObject.color));
                canvas.drawPath(planObject.drawingPath, defaultPaint);

                // The stroke width set here stays on defaultPaint for later stroke drawing, such
                // as the frame outline on the next draw.
                if (planObject.strokeWidth > 0) {
                    defaultPaint.setStyle(Paint.Style.STROKE);
                    defaultPaint.setColor(Utils.parseColor(planObject.strokeColor));
                    defaultPaint.setStrokeWidth(planObject.strokeWidth);
                    canvas.drawPath(planObject.drawingPath, defaultPaint);
                }
            }

            ArrayList<PlanObjectImage> objectImages = getPlanObjectImages(planObject);
            for (PlanObjectImage image : objectImages) {
                if (image.imagePicture != null) {

                    int x = planObject.x + image.paddingX;
                    int y = planObject.y + image.paddingY;

                    // Rotating about the image anchor before the translate and scale turns the
                    // picture about its own top-left corner at x,y, and the scale does not move
                    // that corner.
                    canvas.save();
                    canvas.rotate(image.rotation, x, y);
                    canvas.translate(x, y);
                    canvas.scale(image.scale, image.scale);
                    canvas.drawPicture(image.imagePicture);
                    canvas.restore();
                }
            }
        }

        // Names are skipped when scale is at or below Core.getTextMinZoom().
        if (scale > Core.getTextMinZoom()) {
            drawTextLayer(canvas);
        }

        if (Core.navigationModel != null && Core.navigationModel.isCanBeNavigate()) {
            drawNavigationLayer(canvas);
        }


        // Drawn last, so the selection fill covers the route and any name inside the object.
        if(currentSelectedObject != null) {
            drawHightLightObject(canvas, currentSelectedObject);
        }

    }

    /**
     * Draws the part of the route that lies on this floor, its start and end markers, and
     * highlights the route endpoints. Requires a non-empty waypoint list.
     */
    private void drawNavigationLayer(Canvas canvas) {

        defaultPaint.setStyle(Paint.Style.STROKE);

        Path navigationPath = new Path();

        List<Waypoint> navigationObjects = Core.navigationModel.waypoints;

        // The path starts at the first waypoint on this floor; if there is none, the path stays
        // empty and nothing is stroked.
        for (Waypoint location : navigationObjects) {
            if (location.floorId == floorId) {
                navigationPath.moveTo(location.x, location.y);
                break;
            }
        }

        // Joins all of this floor's waypoints in list order, repeating the first as a zero-length
        // segment. Waypoints on other floors are skipped, so sections on this floor separated by
        // another floor are joined directly.
        for (int i = 0; i < navigationObjects.size(); i++) {
            if (navigationObjects.get(i).floorId == floorId) {
                navigationPath.lineTo(navigationObjects.get(i).x, navigationObjects.get(i).y);
            }
        }

        // Plain blue line first, then white arrow stamps, then blue arrow stamps on top.
        canvas.drawPath(navigationPath, navigationPaint);
        canvas.drawPath(navigationPath, arrowWhiteShadow);
        canvas.drawPath(navigationPath, arrow);

        // Start marker: a white filled circle with a blue ring at the first waypoint on this
        // floor.
        for (Waypoint location : navigationObjects) {
            if (location.floorId == floorId) {
                defaultPaint.setColor(Color.WHITE);
                defaultPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(location.x, location.y, 5f, defaultPaint);
                defaultPaint.setColor(Color.BLUE);
                defaultPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(location.x, location.y, 5f, defaultPaint);
                break;
            }
        }

        // The end marker is drawn only when the route's final waypoint is on this floor; get
        // throws on an empty list.
        Waypoint lastLocation = navigationObjects.get(navigationObjects.size() - 1);
        if (lastLocation.floorId == floorId) {
            defaultPaint.setColor(Color.WHITE);
            defaultPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(lastLocation.x, lastLocation.y, 5f, defaultPaint);
            defaultPaint.setColor(Color.BLUE);
            defaultPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(lastLocation.x, lastLocation.y, 5f, defaultPaint);
        }

        // Endpoints are looked up only among this floor's objects and cached on the shared model.
        // A miss stays null, so the lookup repeats on each draw until some floor's render fills
        // it.
        if (Core.navigationModel.fromObject == null)
            Core.navigationModel.fromObject = findPlanObjectById(Core.navigationModel.fromId);

        if (Core.navigationModel.toObject == null)
            Core.navigationModel.toObject = findPlanObjectById(Core.navigationModel.toId);

        // Both endpoints must be resolved before either is highlighted.
        if (Core.navigationModel.fromObject != null && Core.navigationModel.toObject != null) {
            if (Core.navigationModel.fromObject.floorId == floorId) {
                drawHightLightObject(canvas, Core.navigationModel.fromObject);
            }

            if (Core.navigationModel.toObject.floorId == floorId) {
                drawHightLightObject(canvas, Core.navigationModel.toObject);
            }
        }
    }

    /**
     * Draws each prepared name inside its text box, rotated about the box's top-left corner. Needs
     * textRect, which renderScheme sets together with displayedText.
     */
    private void drawTextLayer(Canvas canvas) {
        for (PlanObject planObject : planObjects) {

            if (planObject.displayedText != null) {

                int x = planObject.x + planObject.textRect.left;
                int y = planObject.y + planObject.textRect.top;

                canvas.save();
                canvas.rotate(planObject.textRotation, x, y);
                canvas.translate(x, y);
                textPaint.setTextSize(planObject.textSize);
                // Centre alignment puts the text midpoint at half the box width, and adding half
                // the text size to the box middle places the baseline near vertical centre.
                // Example: a 120 by 30 box at size 20 draws at 60,25.
                canvas.drawText(planObject.displayedText, planObject.textRect.width() / 2, (planObject.textRect.height() / 2) + (textPaint.getTextSize() / 2), textPaint);
                canvas.restore();
            }
        }
    }

    /**
     * Fills the object's outline in the selection colour; does nothing until renderScheme has
     * built the path.
     */
    private void drawHightLightObject(Canvas canvas, PlanObject planObject) {
        if (planObject.drawingPath != null) {
            defaultPaint.setStyle(Paint.Style.FILL);
            defaultPaint.setColor(selectedColor);
            canvas.drawPath(planObject.drawingPath, defaultPaint);
        }
    }

    /**
     * Draws the selected object's callout in screen space at its anchor mapped through the image
     * matrix. The label therefore keeps its size as the map zooms and is scaled only by screen
     * density. Skipped when there is no selection or no selectedText.
     */
    public void drawObjectSelection(Canvas canvas, Matrix imageMatrix) {

        if(currentSelectedObject == null)
            return;

        if(currentSelectedObject.selectedText == null)
            return;

        float[] objectCenterPoint = null;
        if(currentSelectedObject.layout == null || currentSelectedObject.layout.equals("") || currentSelectedObject.layout.equals("none")) {
            objectCenterPoint = new float[]{currentSelectedObject.centerX, currentSelectedObject.centerY};
        } else {
            objectCenterPoint = getLayoutCenter(currentSelectedObject);
        }

        imageMatrix.mapPoints(objectCenterPoint);
        Rect textRect = new Rect();
        selectedObjectTextPaint.getTextBounds(currentSelectedObject.selectedText, 0, currentSelectedObject.selectedText.length(), textRect);

        defaultPaint.setStyle(Paint.Style.FILL);
        defaultPaint.setColor(Color.WHITE);
        canvas.save();
        canvas.translate(objectCenterPoint[0], objectCenterPoint[1]);

        // Example: a canvas density of 480 gives scaleRatio 2, drawing the callout twice as large
        // as at 240.
        scaleRatio = (float) canvas.getDensity() / DEFAULT_DENSITY;
        canvas.scale(scaleRatio, scaleRatio);

        drawLabel(canvas, textRect, currentSelectedObject.selectedText);

        canvas.restore();
    }

    /**
     * Returns, in plan coordinates, the centre of an object's rotated text box from its layout
     * string. The rotation is about the box's top-left corner, as in drawTextLayer. Half sizes use
     * integer division.
     */
    private float[] getLayoutCenter(PlanObject planObject) {
        String[] params = planObject.layout.split(",");
        int textLeft = Integer.parseInt(params[0]);
        int textTop = Integer.parseInt(params[1]);
        int textWidth = Integer.parseInt(params[2]);
        int textHeight = Integer.parseInt(params[3]);
        double rotation = Integer.parseInt(params[4]) * Math.PI / 180;

        // Example: an object at 0,0 with layout "10,20,100,40,90" gives centerX 10 + (50*0 - 20*1)
        // = -10 and centerY 20 + (50*1 + 20*0) = 70.
        float centerX = (float) (planObject.x + textLeft + ((textWidth / 2) * Math.cos(rotation) - (textHeight / 2) * Math.sin(rotation)));
        float centerY = (float) (planObject.y + textTop + ((textWidth / 2) * Math.sin(rotation) + (textHeight / 2) * Math.cos(rotation)));

        return new float[]{centerX, centerY};
    }

    public void drawLabelOnObject(Canvas canvas, Matrix imageMatrix, PlanObject planObject, String text) {
        drawLabelOnObject(canvas, imageMatrix, planObject, text, ROUTE_ICON_NONE);
    }

    /**
     * Draws a route label or pin at an object's mapped centre in screen space. It applies no
     * density scaling and leaves selectedObjectBounds untouched, so the tap tests do not see these
     * labels.
     */
    public void drawLabelOnObject(Canvas canvas, Matrix imageMatrix, PlanObject planObject, String text, int routeType) {

        // The selected object is skipped here; its callout comes from drawObjectSelection.
        if (planObject == currentSelectedObject) {
            return;
        }

        float[] objectCenterPoint = null;
        if (planObject.layout == null || planObject.layout.equals("") || planObject.layout.equals("none")) {
            objectCenterPoint = new float[]{planObject.centerX, planObject.centerY};
        } else {
            objectCenterPoint = getLayoutCenter(planObject);
        }

        imageMatrix.mapPoints(objectCenterPoint);
        Rect textRect = new Rect();
        selectedObjectTextPaint.getTextBounds(text, 0, text.length(), textRect);

        defaultPaint.setStyle(Paint.Style.FILL);
        defaultPaint.setColor(Color.WHITE);
        canvas.save();
        canvas.translate(objectCenterPoint[0], objectCenterPoint[1]);

        switch (routeType) {
            case ROUTE_ICON_NONE: {
                // Subtracting the text bounds' centre centres the white box on the anchor.
                // Example: bounds from 1 to 81 give centerX 41 and, with 20 padding, a box from
                // -60 to 60; the text baseline sits on the anchor.
                Rect shadowRect = new Rect(textRect.left - textRect.centerX() - TEXT_PADDING, textRect.top - TEXT_PADDING, textRect.right - textRect.centerX() + TEXT_PADDING, textRect.bottom + TEXT_PADDING);
                canvas.drawRect(shadowRect, defaultPaint);
                canvas.drawText(text, 0, 0, selectedObjectTextPaint);
                break;
            }
            case ROUTE_ICON_FROM: {
                Bitmap resourceBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.from_white_icon_2x);
                // The pin bitmap is decoded on every call and drawn with its bottom centre on the
                // anchor.
                canvas.drawBitmap(resourceBitmap, -(resourceBitmap.getWidth() / 2), -resourceBitmap.getHeight(), null);
                break;
            }
            case ROUTE_ICON_TO: {
                Bitmap resourceBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.to_white_icon_2x);
                canvas.drawBitmap(resourceBitmap, -(resourceBitmap.getWidth() / 2), -resourceBitmap.getHeight(), null);
                break;
            }
            // Any other route type draws nothing.
            default:
                break;
        }

        canvas.restore();
    }

    /**
     * Draws a floor-change callout at the route's waypoint on this floor, naming the destination
     * floor's key, then keeps its box in liftRect for getLiftObject.
     */
    public void drawFloorLift(Canvas canvas, Matrix imageMatrix, NavigationModel.NavigateBetweenFloors floorNavigation) {

        float[] objectCenterPoint = new float[] {floorNavigation.fromFloorWaypoint.x, floorNavigation.fromFloorWaypoint.y};

        imageMatrix.mapPoints(objectCenterPoint);
        Rect textRect = new Rect();

        String floorNumber = "";
        // The last matching floor wins; with no match the key is empty.
        for(FloorModel model : floors) {
            if(model.id == floorNavigation.toFloorWaypoint.floorId) {
                floorNumber = model.key;
            }
        }

        String navigationText = String.format(context.getString(R.string.goto_floor), floorNumber);

        selectedObjectTextPaint.getTextBounds(navigationText, 0, navigationText.length(), textRect);

        defaultPaint.setStyle(Paint.Style.FILL);
        defaultPaint.setColor(Color.WHITE);
        canvas.save();
        canvas.translate(objectCenterPoint[0], objectCenterPoint[1]);

        scaleRatio = (float) canvas.getDensity() / DEFAULT_DENSITY;
        canvas.scale(scaleRatio, scaleRatio);

        drawLabel(canvas, textRect, navigationText);

        // selectedObjectBounds here is the box that drawLabel just computed for this callout.
        liftRect = new RectF(selectedObjectBounds.left, selectedObjectBounds.top, selectedObjectBounds.right, selectedObjectBounds.bottom);

        canvas.restore();
    }

    /**
     * Sets the selection even when the object has no description. selectedText then keeps any
     * earlier value, and while it is null the highlight is drawn but no callout.
     */
    public void selectObject(PlanObject planObject) {
        PlanObjectDescription planObjectDescription = ObjectsDatabaseHelper.instance(context).getPlanObjectDescription(planObject);
        currentSelectedObject = planObject;
        if(planObjectDescription != null) {
            currentSelectedObject.selectedText = planObjectDescription.name_ru;
        }
    }

    /**
     * Draws a white rounded box with a black border above the origin, a pointer triangle down
     * toward the origin, a chevron at the right, and the text. It stores the box in
     * selectedObjectBounds. The caller must already have translated and scaled the canvas to the
     * anchor and set defaultPaint to white fill.
     */
    private void drawLabel(Canvas canvas, Rect textRect, String text) {
        // The box is 30 wider than the text on each side and lifted by the text height plus 10.
        // Example: text bounds 0,-15,80,4 (height 19, centre 40) give left -70, top -64, right 70,
        // bottom -5.
        selectedObjectBounds = new Rect(textRect.left - textRect.centerX() - TEXT_PADDING - 10, textRect.top - (textRect.height() + 10) - TEXT_PADDING, textRect.right - textRect.centerX() + TEXT_PADDING + 10, textRect.bottom - (textRect.height() + 10) + TEXT_PADDING);
        RectF shadowRect = new RectF(selectedObjectBounds.left, selectedObjectBounds.top, selectedObjectBounds.right, selectedObjectBounds.bottom);
        canvas.drawRoundRect(shadowRect, 10, 10, defaultPaint);
        defaultPaint.setStyle(Paint.Style.STROKE);
        defaultPaint.setColor(Color.BLACK);
        defaultPaint.setStrokeWidth(1.0f);
        canvas.drawRoundRect(shadowRect, 10, 10, defaultPaint);

        int triangleSize = 10;

        // A triangle with its base on the box bottom and its tip 10 lower; in the example above
        // the tip is at 0,5.
        float[] points = new float[]{selectedObjectBounds.exactCenterX() - triangleSize, selectedObjectBounds.bottom, selectedObjectBounds.exactCenterX(), selectedObjectBounds.bottom + triangleSize, selectedObjectBounds.exactCenterX() + triangleSize, selectedObjectBounds.bottom};

        defaultPaint.setColor(Color.WHITE);
        defaultPaint.setStyle(Paint.Style.FILL);

        Path path = new Path();
        path.reset();
        // The white fill is widened and raised by FRAME_THICKNESS to hide the box's bottom border
        // under the pointer; only the two slanted sides get black lines.
        path.moveTo(points[0] - FRAME_THICKNESS, points[1] - FRAME_THICKNESS);
        path.lineTo(points[2], points[3]);
        path.lineTo(points[4] + FRAME_THICKNESS, points[5] - FRAME_THICKNESS);
        path.close();
        canvas.drawPath(path, defaultPaint);

        defaultPaint.setColor(Color.BLACK);
        defaultPaint.setStyle(Paint.Style.STROKE);

        canvas.drawLine(points[0], points[1], points[2], points[3], defaultPaint);
        canvas.drawLine(points[4], points[5], points[2], points[3], defaultPaint);

        defaultPaint.setStrokeWidth(2.0f);

        // Two 2-wide lines meeting 10 in from the right edge form a right-pointing chevron that
        // reaches 35 in from the edge.
        canvas.drawLine(selectedObjectBounds.right - TEXT_PADDING / 2, selectedObjectBounds.exactCenterY() - 1f, selectedObjectBounds.right - (TEXT_PADDING * 1.5f) - 5, selectedObjectBounds.exactCenterY() - (TEXT_PADDING / 2) - 1f, defaultPaint);
        canvas.drawLine(selectedObjectBounds.right - TEXT_PADDING / 2, selectedObjectBounds.exactCenterY() - 2f, selectedObjectBounds.right - (TEXT_PADDING * 1.5f) - 5, selectedObjectBounds.exactCenterY() + (TEXT_PADDING / 2) - 2f, defaultPaint);

        // The text is centred 10 left of the origin, leaving room for the chevron, with its
        // baseline at the height by which the box was lifted.
        canvas.drawText(text, -10, -(textRect.height() + 10), selectedObjectTextPaint);
    }

    /**
     * Clears only the selection; selectedObjectBounds remains, but getSelectedPlanObject returns
     * null while nothing is selected.
     */
    public void removeObjectSelection() {
        currentSelectedObject = null;
    }

    /**
     * Searches only this floor's plan objects and returns null when none has the id.
     */
    private PlanObject findPlanObjectById(int id) {

        for(PlanObject planObject : planObjects) {
            if(planObject.id == id) {
                return planObject;
            }
        }

        return null;
    }

    /**
     * An arrowhead pointing along +x with a notched back: tip at length/2, rear corners at
     * -length/2 and plus or minus height, notch at -length/4. For 10 and 6 the points are -2.5,0;
     * -5,-6; 5,0; -5,6.
     */
    private Path makeConvexArrow(float length, float height) {
        Path p = new Path();
        p.moveTo(-length / 2 + length / 4, 0f);
        p.lineTo(-length / 2, -height);
        p.lineTo(length / 2, 0f);
        p.lineTo(-length / 2, height);
        p.close();
        return p;
    }
}
