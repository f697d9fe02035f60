package com.sysafen.gametapas.puffdiving;

public final class R {
    public static final class attr {
        public static final int confirm_logout=0x7f01000c;
        public static final int done_button_background=0x7f010006;
        public static final int done_button_text=0x7f010004;
        public static final int extra_fields=0x7f010001;
        public static final int fetch_user_info=0x7f01000d;
        public static final int is_cropped=0x7f010011;
        /**  Specifies the text to be shown by this control for logging in.
         */
        public static final int login_text=0x7f01000e;
        /**  Specifies the text to be shown by this control for logging out.
         */
        public static final int logout_text=0x7f01000f;
        public static final int multi_select=0x7f010007;
        public static final int preset_size=0x7f010010;
        public static final int radius_in_meters=0x7f010008;
        public static final int results_limit=0x7f010009;
        public static final int search_text=0x7f01000a;
        public static final int show_pictures=0x7f010000;
        public static final int show_search_box=0x7f01000b;
        public static final int show_title_bar=0x7f010002;
        public static final int title_bar_background=0x7f010005;
        public static final int title_text=0x7f010003;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int com_facebook_button_blue=0x7f020001;
        public static final int com_facebook_button_blue_focused=0x7f020002;
        public static final int com_facebook_button_blue_normal=0x7f020003;
        public static final int com_facebook_button_blue_pressed=0x7f020004;
        public static final int com_facebook_button_check=0x7f020005;
        public static final int com_facebook_button_check_off=0x7f020006;
        public static final int com_facebook_button_check_on=0x7f020007;
        public static final int com_facebook_button_grey_focused=0x7f020008;
        public static final int com_facebook_button_grey_normal=0x7f020009;
        public static final int com_facebook_button_grey_pressed=0x7f02000a;
        public static final int com_facebook_close=0x7f02000b;
        public static final int com_facebook_inverse_icon=0x7f02000c;
        public static final int com_facebook_list_divider=0x7f02000d;
        public static final int com_facebook_list_section_header_background=0x7f02000e;
        public static final int com_facebook_loginbutton_silver=0x7f02000f;
        public static final int com_facebook_logo=0x7f020010;
        public static final int com_facebook_picker_default_separator_color=0x7f020029;
        public static final int com_facebook_picker_item_background=0x7f020011;
        public static final int com_facebook_picker_list_focused=0x7f020012;
        public static final int com_facebook_picker_list_longpressed=0x7f020013;
        public static final int com_facebook_picker_list_pressed=0x7f020014;
        public static final int com_facebook_picker_list_selector=0x7f020015;
        public static final int com_facebook_picker_list_selector_background_transition=0x7f020016;
        public static final int com_facebook_picker_list_selector_disabled=0x7f020017;
        public static final int com_facebook_picker_magnifier=0x7f020018;
        public static final int com_facebook_picker_top_button=0x7f020019;
        public static final int com_facebook_place_default_icon=0x7f02001a;
        public static final int com_facebook_profile_default_icon=0x7f02001b;
        public static final int com_facebook_profile_picture_blank_portrait=0x7f02001c;
        public static final int com_facebook_profile_picture_blank_square=0x7f02001d;
        public static final int com_facebook_tooltip_black_background=0x7f02001e;
        public static final int com_facebook_tooltip_black_bottomnub=0x7f02001f;
        public static final int com_facebook_tooltip_black_topnub=0x7f020020;
        public static final int com_facebook_tooltip_black_xout=0x7f020021;
        public static final int com_facebook_tooltip_blue_background=0x7f020022;
        public static final int com_facebook_tooltip_blue_bottomnub=0x7f020023;
        public static final int com_facebook_tooltip_blue_topnub=0x7f020024;
        public static final int com_facebook_tooltip_blue_xout=0x7f020025;
        public static final int com_facebook_top_background=0x7f020026;
        public static final int com_facebook_top_button=0x7f020027;
        public static final int com_facebook_usersettingsfragment_background_gradient=0x7f020028;
    }
    public static final class id {
        public static final int com_facebook_body_frame=0x7f080015;
        public static final int com_facebook_button_xout=0x7f080017;
        public static final int com_facebook_login_activity_progress_bar=0x7f080005;
        public static final int com_facebook_picker_activity_circle=0x7f080004;
        public static final int com_facebook_picker_checkbox=0x7f080007;
        public static final int com_facebook_picker_checkbox_stub=0x7f08000b;
        public static final int com_facebook_picker_divider=0x7f08000f;
        public static final int com_facebook_picker_done_button=0x7f08000e;
        public static final int com_facebook_picker_image=0x7f080008;
        public static final int com_facebook_picker_list_section_header=0x7f08000c;
        public static final int com_facebook_picker_list_view=0x7f080003;
        public static final int com_facebook_picker_profile_pic_stub=0x7f080009;
        public static final int com_facebook_picker_row_activity_circle=0x7f080006;
        public static final int com_facebook_picker_search_text=0x7f080014;
        public static final int com_facebook_picker_title=0x7f08000a;
        public static final int com_facebook_picker_title_bar=0x7f080011;
        public static final int com_facebook_picker_title_bar_stub=0x7f080010;
        public static final int com_facebook_picker_top_bar=0x7f08000d;
        public static final int com_facebook_search_bar_view=0x7f080013;
        public static final int com_facebook_tooltip_bubble_view_bottom_pointer=0x7f080019;
        public static final int com_facebook_tooltip_bubble_view_text_body=0x7f080018;
        public static final int com_facebook_tooltip_bubble_view_top_pointer=0x7f080016;
        public static final int com_facebook_usersettingsfragment_login_button=0x7f08001c;
        public static final int com_facebook_usersettingsfragment_logo_image=0x7f08001a;
        public static final int com_facebook_usersettingsfragment_profile_name=0x7f08001b;
        public static final int large=0x7f080000;
        public static final int normal=0x7f080001;
        public static final int picker_subtitle=0x7f080012;
        public static final int small=0x7f080002;
    }
    public static final class layout {
        public static final int com_facebook_friendpickerfragment=0x7f030000;
        public static final int com_facebook_login_activity_layout=0x7f030001;
        public static final int com_facebook_picker_activity_circle_row=0x7f030002;
        public static final int com_facebook_picker_checkbox=0x7f030003;
        public static final int com_facebook_picker_image=0x7f030004;
        public static final int com_facebook_picker_list_row=0x7f030005;
        public static final int com_facebook_picker_list_section_header=0x7f030006;
        public static final int com_facebook_picker_search_box=0x7f030007;
        public static final int com_facebook_picker_title_bar=0x7f030008;
        public static final int com_facebook_picker_title_bar_stub=0x7f030009;
        public static final int com_facebook_placepickerfragment=0x7f03000a;
        public static final int com_facebook_placepickerfragment_list_row=0x7f03000b;
        public static final int com_facebook_search_bar_layout=0x7f03000c;
        public static final int com_facebook_tooltip_bubble=0x7f03000d;
        public static final int com_facebook_usersettingsfragment=0x7f03000e;
    }
    public static final class string {
        /**  The name of this application 
         */
        public static final int app_name=0x7f05001a;
        /**   Title for the picker activity if one is not supplied from caller 
         */
        public static final int com_facebook_choose_friends=0x7f05000f;
        /**  Title for the default OK button 
         */
        public static final int com_facebook_dialogloginactivity_ok_button=0x7f050000;
        public static final int com_facebook_internet_permission_error_message=0x7f050013;
        public static final int com_facebook_internet_permission_error_title=0x7f050012;
        public static final int com_facebook_loading=0x7f050011;
        public static final int com_facebook_loginview_cancel_action=0x7f050006;
        /**  Text for the initial Log in button 
         */
        public static final int com_facebook_loginview_log_in_button=0x7f050002;
        public static final int com_facebook_loginview_log_out_action=0x7f050005;
        /**  Text for the Log out button 
         */
        public static final int com_facebook_loginview_log_out_button=0x7f050001;
        public static final int com_facebook_loginview_logged_in_as=0x7f050003;
        public static final int com_facebook_loginview_logged_in_using_facebook=0x7f050004;
        public static final int com_facebook_logo_content_description=0x7f050007;
        public static final int com_facebook_nearby=0x7f050010;
        public static final int com_facebook_picker_done_button_text=0x7f05000e;
        /**   Text that displays below the name of the place in the place picker. 
         */
        public static final int com_facebook_placepicker_subtitle_catetory_only_format=0x7f05000c;
        /**   Text that displays below the name of the place in the place picker. 
         */
        public static final int com_facebook_placepicker_subtitle_format=0x7f05000b;
        /**   Text that displays below the name of the place in the place picker. 
         */
        public static final int com_facebook_placepicker_subtitle_were_here_only_format=0x7f05000d;
        public static final int com_facebook_requesterror_password_changed=0x7f050016;
        /**  Default Message a Request Error when the app doesn't have permission to perform the request 
         */
        public static final int com_facebook_requesterror_permissions=0x7f050018;
        /**  Title for a Request Error when our authentication to the end user needs to be reset for some reason 
         */
        public static final int com_facebook_requesterror_reconnect=0x7f050017;
        /**  Title for a Request Error when we have previous credentials but need to re-login 
         */
        public static final int com_facebook_requesterror_relogin=0x7f050015;
        /**  Title for a Request Error when we have no tokens yet 
         */
        public static final int com_facebook_requesterror_web_login=0x7f050014;
        public static final int com_facebook_tooltip_default=0x7f050019;
        public static final int com_facebook_usersettingsfragment_log_in_button=0x7f050008;
        public static final int com_facebook_usersettingsfragment_logged_in=0x7f050009;
        public static final int com_facebook_usersettingsfragment_not_logged_in=0x7f05000a;
    }
    public static final class style {
        public static final int com_facebook_loginview_default_style=0x7f060000;
        public static final int com_facebook_loginview_silver_style=0x7f060001;
        public static final int tooltip_bubble_text=0x7f060002;
    }
    public static final class styleable {
        /**  Attributes that can be used with a FriendPickerFragment.
    	   <p>Includes the following attributes:</p>
    	   <table>
    	   <colgroup align="left" />
    	   <colgroup align="left" />
    	   <tr><th>Attribute</th><th>Description</th></tr>
    	   <tr><td><code>{@link #com_facebook_friend_picker_fragment_multi_select com_facebook_friend_picker_fragment_multi_select}</code></td><td> Whether this is multi-select or single-select 
    </td></tr>
    	   </table>
    	   @see #com_facebook_friend_picker_fragment_multi_select
         */
        public static final int[] com_facebook_friend_picker_fragment = {
            0x7f010007
        };
        /**
          <p>
          @attr description
          Whether this is multi-select or single-select 
          @attr ref R.styleable#com_facebook_friend_picker_fragment_multi_select
          */
        public static final int com_facebook_friend_picker_fragment_multi_select = 0;
        /**  Attributes that can be used with a PlacePickerFragment.
    	   <p>Includes the following attributes:</p>
    	   <table>
    	   <colgroup align="left" />
    	   <colgroup align="left" />
    	   <tr><th>Attribute</th><th>Description</th></tr>
    	   <tr><td><code>{@link #com_facebook_place_picker_fragment_radius_in_meters com_facebook_place_picker_fragment_radius_in_meters}</code></td><td> The search radius in meters 
    </td></tr>
    	   <tr><td><code>{@link #com_facebook_place_picker_fragment_results_limit com_facebook_place_picker_fragment_results_limit}</code></td><td> The maximum number of results to return 
    </td></tr>
    	   <tr><td><code>{@link #com_facebook_place_picker_fragment_search_text com_facebook_place_picker_fragment_search_text}</code></td><td> Default text to use for the search bar 
    </td></tr>
    	   <tr><td><code>{@link #com_facebook_place_picker_fragment_show_search_box com_facebook_place_picker_fragment_show_search_box}</code></td><td> Whether the search bar should be visible or not 
    </td></tr>
    	   </table>
    	   @see #com_facebook_place_picker_fragment_radius_in_meters
    	   @see #com_facebook_place_picker_fragment_results_limit
    	   @see #com_facebook_place_picker_fragment_search_text
    	   @see #com_facebook_place_picker_fragment_show_search_box
         */
        public static final int[] com_facebook_place_picker_fragment = {
            0x7f010008,
            0x7f010009,
            0x7f01000a,
            0x7f01000b
        };
        /**
          <p>
          @attr description
          The search radius in meters 
          @attr ref R.styleable#com_facebook_place_picker_fragment_radius_in_meters
          */
        public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
        /**
          <p>
          @attr description
          The maximum number of results to return 
          @attr ref R.styleable#com_facebook_place_picker_fragment_results_limit
          */
        public static final int com_facebook_place_picker_fragment_results_limit = 1;
        /**
          <p>
          @attr description
          Default text to use for the search bar 
          @attr ref R.styleable#com_facebook_place_picker_fragment_search_text
          */
        public static final int com_facebook_place_picker_fragment_search_text = 2;
        /**
          <p>
          @attr description
          Whether the search bar should be visible or not 
          @attr ref R.styleable#com_facebook_place_picker_fragment_show_search_box
          */
        public static final int com_facebook_place_picker_fragment_show_search_box = 3;
        /**
          Attributes that can be used with a ProfilePictureView.
    	   <p>Includes the following attributes:</p>
    	   <table>
    	   <colgroup align="left" />
    	   <colgroup align="left" />
    	   <tr><th>Attribute</th><th>Description</th></tr>
    	   <tr><td><code>{@link #com_facebook_profile_picture_view_is_cropped com_facebook_profile_picture_view_is_cropped}</code></td><td>  Whether the picture should be cropped in to a square or not. 
    </td></tr>
    	   <tr><td><code>{@link #com_facebook_profile_picture_view_preset_size com_facebook_profile_picture_view_preset_size}</code></td><td>  The picture size for this ProfilePictureView. 
    </td></tr>
    	   </table>
    	   @see #com_facebook_profile_picture_view_is_cropped
    	   @see #com_facebook_profile_picture_view_preset_size
         */
        public static final int[] com_facebook_profile_picture_view = {
            0x7f010010,
            0x7f010011
        };
        /**
          <p>
          @attr description
           Whether the picture should be cropped in to a square or not. 
          @attr ref R.styleable#com_facebook_profile_picture_view_is_cropped
          */
        public static final int com_facebook_profile_picture_view_is_cropped = 1;
        /**
          <p>
          @attr description
           The picture size for this ProfilePictureView. 
          @attr ref R.styleable#com_facebook_profile_picture_view_preset_size
          */
        public static final int com_facebook_profile_picture_view_preset_size = 0;
        /**  Attributes that can be used with a LoginButton.
    	   <p>Includes the following attributes:</p>
    	   <table>
    	   <colgroup align="left" />
    	   <colgroup align="left" />
    	   <tr><th>Attribute</th><th>Description</th></tr>
    	   <tr><td><code>{@link #com_facebook_login_view_confirm_logout com_facebook_login_view_confirm_logout}</code></td><td>  Indicates whether a confirmation dialog should be displayed to the user before logging them out. 
    </td></tr>
    	   <tr><td><code>{@link #com_facebook_login_view_fetch_user_info com_facebook_login_view_fetch_user_info}</code></td><td>  Indicates whether user profile information should be fetched. 
    </td></tr>
    	   <tr><td><code>{@link #com_facebook_login_view_login_text com_facebook_login_view_login_text}</code></td><td> Specifies the text to be shown by this control for logging in. 
    </td></tr>
    	   <tr><td><code>{@link #com_facebook_login_view_logout_text com_facebook_login_view_logout_text}</code></td><td> Specifies the text to be shown by this control for logging out. 
    </td></tr>
    	   </table>
    	   @see #com_facebook_login_view_confirm_logout
    	   @see #com_facebook_login_view_fetch_user_info
    	   @see #com_facebook_login_view_login_text
    	   @see #com_facebook_login_view_logout_text
         */
        public static final int[] com_facebook_login_view = {
            0x7f01000c,
            0x7f01000d,
            0x7f01000e,
            0x7f01000f
        };
        /**
          <p>
          @attr description
           Indicates whether a confirmation dialog should be displayed to the user before logging them out. 
          @attr ref R.styleable#com_facebook_login_view_confirm_logout
          */
        public static final int com_facebook_login_view_confirm_logout = 0;
        /**
          <p>
          @attr description
           Indicates whether user profile information should be fetched. 
          @attr ref R.styleable#com_facebook_login_view_fetch_user_info
          */
        public static final int com_facebook_login_view_fetch_user_info = 1;
        /**
          <p>
          @attr description
           Specifies the text to be shown by this control for logging in. 
          @attr ref R.styleable#com_facebook_login_view_login_text
          */
        public static final int com_facebook_login_view_login_text = 2;
        /**
          <p>
          @attr description
           Specifies the text to be shown by this control for logging out. 
          @attr ref R.styleable#com_facebook_login_view_logout_text
          */
        public static final int com_facebook_login_view_logout_text = 3;
        /**  Attributes that can be used with a PickerFragment.
    	   <p>Includes the following attributes:</p>
    	   <table>
    	   <colgroup align="left" />
    	   <colgroup align="left" />
    	   <tr><th>Attribute</th><th>Description</th></tr>
    	   <tr><td><code>{@link #com_facebook_picker_fragment_done_button_background com_facebook_picker_fragment_done_button_background}</code></td><td> The background for the done/title bar button 
    </td></tr>
    	   <tr><td><code>{@link #com_facebook_picker_fragment_done_button_text com_facebook_picker_fragment_done_button_text}</code></td><td> Text in the done button 
    </td></tr>
    	   <tr><td><code>{@link #com_facebook_picker_fragment_extra_fields com_facebook_picker_fragment_extra_fields}</code></td><td> The extra fields to request for each user 
    </td></tr>
    	   <tr><td><code>{@link #com_facebook_picker_fragment_show_pictures com_facebook_picker_fragment_show_pictures}</code></td><td> Whether the picture should be shown in the list 
    </td></tr>
    	   <tr><td><code>{@link #com_facebook_picker_fragment_show_title_bar com_facebook_picker_fragment_show_title_bar}</code></td><td> Whether the title bar should be visible or not 
    </td></tr>
    	   <tr><td><code>{@link #com_facebook_picker_fragment_title_bar_background com_facebook_picker_fragment_title_bar_background}</code></td><td> The background for the title bar 
    </td></tr>
    	   <tr><td><code>{@link #com_facebook_picker_fragment_title_text com_facebook_picker_fragment_title_text}</code></td><td> The title for the fragment title bar 
    </td></tr>
    	   </table>
    	   @see #com_facebook_picker_fragment_done_button_background
    	   @see #com_facebook_picker_fragment_done_button_text
    	   @see #com_facebook_picker_fragment_extra_fields
    	   @see #com_facebook_picker_fragment_show_pictures
    	   @see #com_facebook_picker_fragment_show_title_bar
    	   @see #com_facebook_picker_fragment_title_bar_background
    	   @see #com_facebook_picker_fragment_title_text
         */
        public static final int[] com_facebook_picker_fragment = {
            0x7f010000,
            0x7f010001,
            0x7f010002,
            0x7f010003,
            0x7f010004,
            0x7f010005,
            0x7f010006
        };
        /**
          <p>
          @attr description
          The background for the done/title bar button 
          @attr ref R.styleable#com_facebook_picker_fragment_done_button_background
          */
        public static final int com_facebook_picker_fragment_done_button_background = 6;
        /**
          <p>
          @attr description
          Text in the done button 
          @attr ref R.styleable#com_facebook_picker_fragment_done_button_text
          */
        public static final int com_facebook_picker_fragment_done_button_text = 4;
        /**
          <p>
          @attr description
          The extra fields to request for each user 
          @attr ref R.styleable#com_facebook_picker_fragment_extra_fields
          */
        public static final int com_facebook_picker_fragment_extra_fields = 1;
        /**
          <p>
          @attr description
          Whether the picture should be shown in the list 
          @attr ref R.styleable#com_facebook_picker_fragment_show_pictures
          */
        public static final int com_facebook_picker_fragment_show_pictures = 0;
        /**
          <p>
          @attr description
          Whether the title bar should be visible or not 
          @attr ref R.styleable#com_facebook_picker_fragment_show_title_bar
          */
        public static final int com_facebook_picker_fragment_show_title_bar = 2;
        /**
          <p>
          @attr description
          The background for the title bar 
          @attr ref R.styleable#com_facebook_picker_fragment_title_bar_background
          */
        public static final int com_facebook_picker_fragment_title_bar_background = 5;
        /**
          <p>
          @attr description
          The title for the fragment title bar 
          @attr ref R.styleable#com_facebook_picker_fragment_title_text
          */
        public static final int com_facebook_picker_fragment_title_text = 3;
    };
    public static final class color {
        public static final int com_facebook_blue=0x7f070002;
        public static final int com_facebook_loginview_text_color=0x7f070006;
        public static final int com_facebook_picker_search_bar_background=0x7f070000;
        public static final int com_facebook_picker_search_bar_text=0x7f070001;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color=0x7f070004;
        public static final int com_facebook_usersettingsfragment_connected_text_color=0x7f070003;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color=0x7f070005;
    }
    public static final class dimen {
        /**  Specifies the default compound drawable padding 
         */
        public static final int com_facebook_loginview_compound_drawable_padding=0x7f040008;
        /**  Specifies the default bottom padding 
         */
        public static final int com_facebook_loginview_padding_bottom=0x7f040007;
        /**  Specifies the default left padding 
         */
        public static final int com_facebook_loginview_padding_left=0x7f040004;
        /**  Specifies the default right padding 
         */
        public static final int com_facebook_loginview_padding_right=0x7f040005;
        /**  Specifies the default top padding 
         */
        public static final int com_facebook_loginview_padding_top=0x7f040006;
        public static final int com_facebook_loginview_text_size=0x7f040009;
        public static final int com_facebook_picker_divider_width=0x7f040001;
        public static final int com_facebook_picker_place_image_size=0x7f040000;
        public static final int com_facebook_profilepictureview_preset_size_large=0x7f04000c;
        public static final int com_facebook_profilepictureview_preset_size_normal=0x7f04000b;
        public static final int com_facebook_profilepictureview_preset_size_small=0x7f04000a;
        public static final int com_facebook_tooltip_horizontal_padding=0x7f04000d;
        public static final int com_facebook_usersettingsfragment_profile_picture_height=0x7f040003;
        public static final int com_facebook_usersettingsfragment_profile_picture_width=0x7f040002;
    }
}
