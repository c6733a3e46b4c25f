/*
 * Loads named video signature overlays, each packed as a zip raw resource holding PNG layers and
 * an XML timing file, and plays them as timed show and hide animations over an inflated layout.
 * The list of names comes from a separate XML config; getAll builds one instance per name and
 * caches the list statically, and getInstance and getByName pick from that cache. The constructor
 * unzips the assets into bitmap fields and timing maps. start then builds five animated elements,
 * posts each show at its playtime, and after displaytime posts each hide at its hidetime.
 * setHidden cancels the pending shows and resets everything.
 */
package com.elmetia.video.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.elmetia.account2.LoginManager;
import com.elmetia.core.Keyed;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTMaskableImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class VideoSignature implements Keyed {

    private View view;

    private Bitmap portraitBeforeBitmap;
    private Bitmap portraitMaskBitmap;
    private Bitmap bubbleBackgroundBitmap;
    private Bitmap nicknameBackgroundBitmap;
    /**
     * Read from the root attributes of kt_video_signature.xml; they stay 0 when the zip or XML
     * cannot be read, and a displayTime of 0 makes hiding begin right after start.
     */
    private int bubbleColor;
    private int nicknameColor;
    private long displayTime;
    /**
     * Shown in the bubble only once the bubble's play animation ends; null or empty leaves the
     * bubble text blank.
     */
    private String bubbleText;
    private String name;

    /**
     * Keyed by each module's name attribute, which must match the element keys below; start and
     * hideAll look up every built element here and throw on a missing key.
     */
    private LinkedHashMap<String, SignatureElement.ElementTiming> elementTimings = new LinkedHashMap<String, SignatureElement.ElementTiming>();
    /**
     * Filled by each start; because the five keys are fixed, a later build replaces the earlier
     * entries rather than adding to them.
     */
    Map<String, SignatureElement> elements = new HashMap<String, SignatureElement>();

    private UserModel user;

    /**
     * Kept so setHidden can cancel pending shows and the pending hideAll; the per-element handlers
     * created inside hideAll are not stored here, so their hide messages still run.
     */
    Handler playHandler;
    Handler hideHandler;

    /**
     * Element keys; they must equal the module names in the signature's XML for their timings to
     * be found.
     */
    private final String avatarKey = "avatar";
    private final String nicknameKey = "nickname";
    private final String nicknameTextKey = "nicknametext";
    private final String bubbleKey = "bubble";
    private final String bubbleTextKey = "bubbletext";

    /**
     * Shared by all callers; it holds instances built with whatever context was passed to the
     * first call that found any names.
     */
    private static List<VideoSignature> cachedSignatures = null;
    /**
     * Set once by getInstance and never cleared.
     */
    private static VideoSignature instance = null;

    /**
     * Returns the second configured signature, or null while fewer than two exist; while it is
     * null, each call runs getAll again.
     */
    public static VideoSignature getInstance(Context context) {
        if (instance == null) {
            List<VideoSignature> at = getAll(context);
            if (at.size() > 1) {
                instance = at.get(1);
            }
        }
        return instance;
    }

    /**
     * Re-reads the config to check the name before scanning the cached list, so a name missing
     * from the config returns null; with duplicate names the first match in config order wins.
     */
    public static VideoSignature getByName(Context context, String name) {
        VideoSignature ret = null;
        List<String> names = loadNames(context);
        if (names.contains(name)) {
            for (VideoSignature ut : getAll(context)) {
                if (ut.getName().equals(name)) {
                    ret = ut;

                    break;
                }
            }
        }
        return ret;
    }

    /**
     * An empty cache counts as unbuilt, so an empty or unreadable config is read again on every
     * call. The list keeps the module order of the config.
     */
    public static List<VideoSignature> getAll(Context context) {
        if (cachedSignatures == null || (cachedSignatures != null && cachedSignatures.size() == 0)) {
            cachedSignatures = new ArrayList<VideoSignature>();
            List<String> names = loadNames(context);
            for (int i = 0; i < names.size(); i++) {
                cachedSignatures.add(new VideoSignature(context, (String) names.get(i)));
            }

        }
        return cachedSignatures;
    }

    /**
     * With no raw resource of this name, the instance keeps only its name and a null view, so
     * start does nothing. The name default also gets no view or assets.
     */
    private VideoSignature(Context context, String name) {
        this.name = name;

        if (context.getResources().getIdentifier(name, "raw",
                context.getPackageName()) <= 0) {
            return;
        }


        if (!name.equals("default") || TextUtils.isEmpty(name)) {
            // The context must be an Activity here, since it is cast to inflate the layout.
            this.view = ((Activity) context).getLayoutInflater().inflate(R.layout.kt_video_signature_layout, null);

            unzipResources(context, this.name);
        }
    }

    public View getView() {
        return this.view;
    }

    public void setBubbleText(String bubbleText) {
        this.bubbleText = bubbleText;
    }

    public void setUser(Context context, UserModel user) {
        this.user = user;
    }

    private boolean hidden = false;

    /**
     * Any call, with true or false, cancels the pending shows and the pending hideAll, resets
     * every built element to GONE and clears the layer images. The flag itself is read only by the
     * play-animation end listeners, which leave the text blank while it is true.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        if (this.playHandler != null) {
            this.playHandler.removeMessages(0);
            this.playHandler = null;
        }
        if (this.hideHandler != null) {
            this.hideHandler.removeMessages(0);
            this.hideHandler = null;
        }
        // Before the first start the map is empty and nothing is reset.
        for (String key : elements.keySet()) {
            SignatureElement element = elements.get(key);
            element.reset();
        }

        if (this.view != null) {
            KTMaskableImageView portrait = ((KTMaskableImageView) this.view.findViewById(R.id.signature_portrait));
            portrait.setImageBitmap(null);

            ImageView portraitBefore = (ImageView) this.view.findViewById(R.id.signature_portrait_before);
            portraitBefore.setImageBitmap(null);

            ImageView nicknameGround = (ImageView) this.view.findViewById(R.id.signature_nickname_ground);
            nicknameGround.setImageBitmap(null);

            ImageView bubbleGround = (ImageView) this.view.findViewById(R.id.signature_bubble_ground);
            bubbleGround.setImageBitmap(null);
        }
    }

    /**
     * Builds the elements afresh and schedules them on the main looper. Example: with displaytime
     * 3000 and a bubble module of playtime 500 and hidetime 200, the bubble appears 500 ms after
     * start and begins hiding 3200 ms after start.
     */
    public void start(Context context) {
        if (view == null) {
            return;
        }
        buildElements(context);

        // The message obj carries the element to show; returning false also lets the handler's own
        // handleMessage run, which does nothing here.
        playHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                ((SignatureElement) message.obj).show();

                return false;
            }
        });
        for (String key : elements.keySet()) {
            final SignatureElement element = elements.get(key);
            // Throws if the XML had no module with this key, because get returns null.
            int playTime = elementTimings.get(key).playTime;

            // Every show message uses what 0, which is the value setHidden removes.
            playHandler.sendMessageDelayed(playHandler.obtainMessage(0, element), playTime);

        }

        hideHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                hideAll();

                return false;
            }
        });
        // displayTime counts from start, not from the last element shown.
        hideHandler.sendEmptyMessageDelayed(0, displayTime);
    }

    /**
     * Each element's hideTime is counted from the moment hideAll runs, which is displayTime after
     * start; each element gets its own main-looper handler.
     */
    private void hideAll() {
        for (String key : elements.keySet()) {
            final SignatureElement element = elements.get(key);
            int hideTime = elementTimings.get(key).hideTime;

            final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    element.hide();

                    return false;
                }
            });
            handler.sendEmptyMessageDelayed(0, hideTime);

        }
    }


    public Bitmap getPortraitBeforeBitmap() {
        return portraitBeforeBitmap;
    }


    public Bitmap getPortraitMaskBitmap() {
        return portraitMaskBitmap;
    }


    public Bitmap getNicknameBackgroundBitmap() {
        return nicknameBackgroundBitmap;
    }

    public String getName() {
        return this.name;
    }

    private void buildElements(Context context) {
        buildPortraitElement(context);
        buildNicknameElement(context);
        buildBubbleElement(context);
    }

    /**
     * Falls back to the logged-in user when no user was set. The reset override also clears the
     * avatar image and its kt_tag tag.
     */
    private void buildPortraitElement(Context context) {
        final KTMaskableImageView portrait = (KTMaskableImageView) view.findViewById(R.id.signature_portrait);
        ImageView portraitBefore = (ImageView) view.findViewById(R.id.signature_portrait_before);
        View portraitLayout = view.findViewById(R.id.signature_portrait_layout);

        final SignatureElement element = new SignatureElement(this.avatarKey, this, portraitLayout) {
            @Override
            void reset() {
                super.reset();

                portrait.setImageBitmap(null);
                portrait.setTag(R.id.kt_tag, null);
            }
        };

        element.bind(this);

        if (user != null) {
            VideoSignatureHelper.loadAvatar(context, user, portrait, portraitMaskBitmap);
        } else {
            VideoSignatureHelper.loadAvatar(context, LoginManager.getCurrentUser(), portrait, portraitMaskBitmap);
        }
        // for before portrait
        portraitBefore.setImageBitmap(this.portraitBeforeBitmap);

        Animation playAnim = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_play_anim_avatar);
        Animation hideAnim = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_hide_anim);
        // With shareInterpolator true, the set applies its own interpolator to the avatar play
        // animation.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(playAnim);

        element.setAnimations(animationSet, hideAnim);

        this.elements.put(element.key, element);
    }

    /**
     * Builds two elements: the nickname background layout and the nickname text view, each with
     * its own timing.
     */
    private void buildNicknameElement(Context context) {
        final KTEmojiText nicknameText = (KTEmojiText) view.findViewById(R.id.signature_nickname_text);
        ImageView nicknameGround = (ImageView) view.findViewById(R.id.signature_nickname_ground);
        View nicknameLayout = view.findViewById(R.id.signature_nickname_layout);

        SignatureElement element = new SignatureElement(this.nicknameKey, this, nicknameLayout);
        nicknameGround.setImageBitmap(this.nicknameBackgroundBitmap);

        element.bind(this);

        Animation playAnim = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_play_anim_nickname);
        playAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The nickname is filled only for an explicitly set user; with no user the avatar
                // still loads for the current user, but this text stays blank.
                if (user != null && hidden == false) {
                    nicknameText.setTextColor(nicknameColor);
                    nicknameText.setImageText(user.nickname);
                }
            }
        });
        Animation hideAnim = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_hide_anim);
        element.setAnimations(playAnim, hideAnim);

        this.elements.put(element.key, element);

        SignatureElement textElement = new SignatureElement(this.nicknameTextKey, this, nicknameText) {
            @Override
            void reset() {
                super.reset();

                nicknameText.setImageText("");
            }
        };
        textElement.bind(this);

        Animation textPlayAnim = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_play_anim_text);
        Animation textHideAnim = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_hide_anim);
        textElement.setAnimations(textPlayAnim, textHideAnim);

        this.elements.put(textElement.key, textElement);

    }

    /**
     * Builds the bubble background layout and the bubble text view as two separately timed
     * elements.
     */
    private void buildBubbleElement(Context context) {
        final KTEmojiText bubbleTextView = (KTEmojiText) view.findViewById(R.id.signature_bubble_text);
        ImageView bubbleGround = (ImageView) view.findViewById(R.id.signature_bubble_ground);
        View bubbleLayout = view.findViewById(R.id.signature_bubble_layout);

        SignatureElement element = new SignatureElement(this.bubbleKey, this, bubbleLayout) {
            @Override
            void reset() {
                super.reset();

                bubbleTextView.setImageText("");
            }
        };
        element.bind(this);
        bubbleGround.setImageBitmap(this.bubbleBackgroundBitmap);

        Animation playAnim = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_play_anim_bubble);
        playAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bubbleTextView.setTextColor(bubbleColor);
                // The color is set first in every case; the text is set only when bubbleText is
                // non-empty and the signature is not hidden.
                if (bubbleText == null || bubbleText.equals("") || hidden == true) {
                    bubbleTextView.setImageText("");
                } else {
                    if (!hidden) {
                        bubbleTextView.setImageText(bubbleText);
                    }
                }
            }
        });
        Animation hideAnim = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_hide_anim);
        element.setAnimations(playAnim, hideAnim);

        this.elements.put(element.key, element);

        // Unlike the nickname text element, this one has no reset override; the bubble element's
        // reset clears the text view they share.
        SignatureElement textElement = new SignatureElement(bubbleTextKey, this, bubbleTextView);
        textElement.bind(this);

        Animation textPlayAnim = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_play_anim_text);
        Animation textHideAnim = AnimationUtils.loadAnimation(context, R.anim.kt_video_signature_hide_anim);
        textElement.setAnimations(textPlayAnim, textHideAnim);

        this.elements.put(textElement.key, textElement);
    }


    /**
     * Reads each zip entry fully into memory and hands it to handleEntry. Any exception ends the
     * loop silently, so entries after a bad one are skipped and their fields keep default values.
     */
    private void unzipResources(Context context, String name) {
        int resourceId = context.getResources().getIdentifier(name, "raw",
                context.getPackageName());
        InputStream is = context.getResources().openRawResource(resourceId);
        ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(is));
        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int c;
                while ((c = zis.read(buffer)) != -1) {
                    baos.write(buffer, 0, c);
                }
                byte[] bytes = baos.toByteArray();
                String fileName = ze.getName();

                handleEntry(context, fileName, bytes);
            }
        } catch (Exception e) {
        } finally {
            try {
                zis.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Entry names are matched exactly, so files in subfolders or with other names are ignored; a
     * repeated name overwrites the earlier result.
     */
    private void handleEntry(Context context, String fileName, byte[] data) {
        if (fileName.equals("kt_video_signature_portrait_before.png")) {
            this.portraitBeforeBitmap = decodeBitmap(data);
        } else if (fileName.equals("kt_video_signature_bubble_background.png")) {
            this.bubbleBackgroundBitmap = decodeBitmap(data);
        } else if (fileName.equals("kt_video_signature_nickname_background.png")) {
            this.nicknameBackgroundBitmap = decodeBitmap(data);
        } else if (fileName.equals("kt_video_signature_portrait_mask.png")) {
            this.portraitMaskBitmap = decodeBitmap(data);
        } else if (fileName.equals("kt_video_signature.xml")) {
            parseSettings(data);
        }
    }

    /**
     * Expects a root element with nicknamecolor, bubblecolor and displaytime attributes, plus
     * module children that each carry name, playtime and hidetime. A missing attribute or a bad
     * number throws and is swallowed, keeping the fields and modules parsed before it.
     */
    private void parseSettings(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        try {
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder docbuilder = dbfactory.newDocumentBuilder();
            Document document = docbuilder.parse(bais);
            Element documentElement = document.getDocumentElement();
            NamedNodeMap nodeMap = documentElement.getAttributes();

            this.nicknameColor = Color.parseColor(nodeMap.getNamedItem("nicknamecolor").getNodeValue());
            this.bubbleColor = Color.parseColor(nodeMap.getNamedItem("bubblecolor").getNodeValue());
            // Times are milliseconds, since they feed sendMessageDelayed and
            // sendEmptyMessageDelayed.
            this.displayTime = Integer.parseInt(nodeMap.getNamedItem("displaytime").getNodeValue());

            // Finds module elements at any depth under the root, in document order.
            NodeList nodeList = documentElement.getElementsByTagName("module");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                NamedNodeMap elementMap = element.getAttributes();
                String name = elementMap.getNamedItem("name").getNodeValue();
                String playTime = elementMap.getNamedItem("playtime").getNodeValue();
                String hideTime = elementMap.getNamedItem("hidetime").getNodeValue();

                SignatureElement.ElementTiming elementTiming = new SignatureElement.ElementTiming();
                elementTiming.playTime = Integer.parseInt(playTime);
                elementTiming.hideTime = Integer.parseInt(hideTime);
                this.elementTimings.put(name, elementTiming);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The key is the signature name.
     */
    @Override
    public String getKey() {
        return this.name;
    }

    /**
     * Pairs one view with its show and hide animations; setAnimations must be called before show,
     * hide or reset, which use both animations.
     */
    static class SignatureElement {
        String key;
        View view;
        Animation showAnimation;
        Animation hideAnimation;


        static class ElementTiming {
            int playTime;
            int hideTime;
        }

        /**
         * The signature argument is not stored.
         */
        public SignatureElement(String key, VideoSignature signature, View view) {
            this.key = key;
            this.view = view;
        }

        void bind(VideoSignature signature) {
        }

        void setAnimations(Animation showAnimation, Animation hideAnimation) {
            this.showAnimation = showAnimation;
            this.hideAnimation = hideAnimation;
        }

        void show() {
            this.view.setVisibility(View.VISIBLE);
            this.view.startAnimation(this.showAnimation);
        }

        /**
         * Replaces the hide animation's listener on each call, and makes the view GONE when the
         * animation ends.
         */
        void hide() {
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
            this.view.startAnimation(this.hideAnimation);
        }

        /**
         * Cancels both animations and hides the view at once; the overrides in the builders also
         * clear their own content.
         */
        void reset() {
            showAnimation.reset();
            hideAnimation.reset();

            this.view.clearAnimation();
            this.view.setVisibility(View.GONE);
        }


    }


    /**
     * Reads the whole kt_video_signature_config resource into memory; a read error is logged and
     * whatever was already read is still parsed.
     */
    private static List<String> loadNames(Context context) {
        List<String> ret = new ArrayList<String>();
        InputStream is = context.getResources().openRawResource(R.raw.kt_video_signature_config);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int c;
        try {
            while ((c = is.read(buffer)) != -1) {
                baos.write(buffer, 0, c);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        byte[] bytes = baos.toByteArray();
        parseNames(context, bytes, ret);

        return ret;
    }

    /**
     * Appends each module's name attribute in document order, duplicates included; on a parse
     * error the names added so far remain.
     */
    private static void parseNames(Context context, byte[] bytes, List<String> result) {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

        try {
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder docbuilder = dbfactory.newDocumentBuilder();
            Document document = docbuilder.parse(bais);
            Element documentElement = document.getDocumentElement();

            NodeList nodeList = documentElement.getElementsByTagName("module");

            for (int i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                NamedNodeMap nodeMap = element.getAttributes();

                String name = nodeMap.getNamedItem("name").getNodeValue();

                result.add(name);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for empty data; BitmapFactory also returns null for bytes it cannot decode.
     */
    private Bitmap decodeBitmap(byte[] bytes) {
        if (bytes.length != 0) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            return null;
        }
    }
}
