package com.dorviVio;

public final class R
{

    public static final class attr
    {
        public static final int controller_layout_id = 0x7f010002;
        public static final int default_artwork = 0x7f010144;
        public static final int fastforward_increment = 0x7f010004;
        public static final int player_layout_id = 0x7f010015;
        public static final int resize_mode = 0x7f010016;
        public static final int rewind_increment = 0x7f010017;
        public static final int show_timeout = 0x7f010018;
        public static final int surface_type = 0x7f010019;
        public static final int use_artwork = 0x7f010143;
        public static final int use_controller = 0x7f010145;
    }

    public static final class color
    {
        public static final int exlibris = 0x7f0c0032;
        public static final int lorlarix = 0x7f0c0038;
        public static final int salt = 0x7f0c0058;
        public static final int sky = 0x7f0c005d;
        public static final int sky_show = 0x7f0c005e;
        public static final int sky_sport = 0x7f0c005f;
        public static final int sky_store = 0x7f0c0060;
        public static final int sunrise = 0x7f0c0061;
        public static final int vinmin = 0x7f0c0066;
        public static final int white = 0x7f0c0074;
    }

    public static final class drawable
    {
        public static final int exo_controls_fastforward = 0x7f0200ac;
        public static final int exo_controls_next = 0x7f0200ad;
        public static final int exo_controls_pause = 0x7f0200ae;
        public static final int exo_controls_play = 0x7f0200af;
        public static final int exo_controls_previous = 0x7f0200b0;
        public static final int exo_controls_rewind = 0x7f0200b1;
        public static final int hollystarnotif = 0x7f0200b4;
    }

    public static final class dimen
    {
        public static final int exo_media_button_height = 0x7f090075;
        public static final int exo_media_button_width = 0x7f090076;
    }

    public static final class id
    {
        public static final int exo_artwork = 0x7f0e0012;
        public static final int exo_content_frame = 0x7f0e0013;
        public static final int exo_controller_placeholder = 0x7f0e0014;
        public static final int exo_duration = 0x7f0e0015;
        public static final int exo_ffwd = 0x7f0e0016;
        public static final int exo_next = 0x7f0e0017;
        public static final int exo_overlay = 0x7f0e0018;
        public static final int exo_pause = 0x7f0e0019;
        public static final int exo_play = 0x7f0e001a;
        public static final int exo_position = 0x7f0e001b;
        public static final int exo_prev = 0x7f0e001c;
        public static final int exo_progress = 0x7f0e001d;
        public static final int exo_rew = 0x7f0e001e;
        public static final int exo_shutter = 0x7f0e001f;
        public static final int exo_subtitles = 0x7f0e0020;
        public static final int fill = 0x7f0e0026;
        public static final int fit = 0x7f0e0027;
        public static final int fixed_height = 0x7f0e0028;
        public static final int fixed_width = 0x7f0e0029;
        public static final int none = 0x7f0e002a;
        public static final int surface_view = 0x7f0e002b;
        public static final int texture_view = 0x7f0e002c;
    }

    public static final class layout
    {
        public static final int exo_playback_control_view = 0x7f040025;
        public static final int exo_simple_player_view = 0x7f040027;
    }

    public static final class string
    {
        public static final int chromecast_exl_app_id = 0x7f0800d6;
        public static final int chromecast_exl_app_name = 0x7f0800d7;
        public static final int chromecast_holly_app_id = 0x7f0800d8;
        public static final int chromecast_holly_app_name = 0x7f0800d9;
        public static final int chromecast_quanora_app_id = 0x7f0800da;
        public static final int chromecast_quanora_app_name = 0x7f0800db;
        public static final int chromecast_sal_app_id = 0x7f0800dc;
        public static final int chromecast_sal_app_name = 0x7f0800dd;
        public static final int chromecast_sky_app_id = 0x7f0800de;
        public static final int chromecast_sky_app_name = 0x7f0800df;
        public static final int chromecast_snr_app_id = 0x7f0800e0;
        public static final int chromecast_snr_app_name = 0x7f0800e1;
        public static final int chromecast_test_app_id = 0x7f0800e2;
        public static final int download_downloading = 0x7f080085;
        public static final int download_end = 0x7f080086;
        public static final int download_end_without_title = 0x7f080087;
        public static final int download_message_file_exists = 0x7f080088;
        public static final int download_message_max_download = 0x7f080089;
        public static final int download_movie_title = 0x7f08008a;
        public static final int download_start = 0x7f08008b;
        public static final int download_title_file_exists = 0x7f08008c;
        public static final int download_title_max_download = 0x7f08008d;
        public static final int exo_controls_fastforward_description = 0x7f080053;
        public static final int exo_controls_next_description = 0x7f080054;
        public static final int exo_controls_pause_description = 0x7f080055;
        public static final int exo_controls_play_description = 0x7f080056;
        public static final int exo_controls_previous_description = 0x7f080057;
        public static final int exo_controls_rewind_description = 0x7f080058;
        public static final int exo_controls_stop_description = 0x7f080059;
    }

    public static final class style
    {
        public static final int AppBaseTheme = 0x7f0a009f;
        public static final int AppTheme = 0x7f0a00a0;
        public static final int ExoMediaButton = 0x7f0a0019;
        public static final int ExoMediaButton_FastForward = 0x7f0a00dd;
        public static final int ExoMediaButton_Next = 0x7f0a00de;
        public static final int ExoMediaButton_Pause = 0x7f0a00df;
        public static final int ExoMediaButton_Play = 0x7f0a00e0;
        public static final int ExoMediaButton_Previous = 0x7f0a00e1;
        public static final int ExoMediaButton_Rewind = 0x7f0a00e2;
    }

    public static final class styleable
    {
        public static final int[] AspectRatioFrameLayout = { 0x7f010016 };
        public static final int AspectRatioFrameLayout_resize_mode = 0;
        public static final int[] PlaybackControlView = { 0x7f010002, 0x7f010004, 0x7f010017, 0x7f010018 };
        public static final int PlaybackControlView_controller_layout_id = 0;
        public static final int PlaybackControlView_fastforward_increment = 1;
        public static final int PlaybackControlView_rewind_increment = 2;
        public static final int PlaybackControlView_show_timeout = 3;
        public static final int[] SimpleExoPlayerView = { 0x7f010002, 0x7f010004, 0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019, 0x7f010143, 0x7f010144, 0x7f010145 };
        public static final int SimpleExoPlayerView_controller_layout_id = 0;
        public static final int SimpleExoPlayerView_default_artwork = 8;
        public static final int SimpleExoPlayerView_fastforward_increment = 1;
        public static final int SimpleExoPlayerView_player_layout_id = 2;
        public static final int SimpleExoPlayerView_resize_mode = 3;
        public static final int SimpleExoPlayerView_rewind_increment = 4;
        public static final int SimpleExoPlayerView_show_timeout = 5;
        public static final int SimpleExoPlayerView_surface_type = 6;
        public static final int SimpleExoPlayerView_use_artwork = 7;
        public static final int SimpleExoPlayerView_use_controller = 9;
    }
}
