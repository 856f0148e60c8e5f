package com.fentazo.uretim;

public final class R {
    private R() {}
    
    public static final class drawable {
        private drawable() {}
        
        // Navigation assets
        public static int node_modules_exporouter_assets_arrow_down = 2131165420;
        public static int node_modules_exporouter_assets_error = 2131165421;
        public static int node_modules_exporouter_assets_file = 2131165422;
        public static int node_modules_exporouter_assets_forward = 2131165423;
        public static int node_modules_exporouter_assets_pkg = 2131165424;
        public static int node_modules_exporouter_assets_sitemap = 2131165425;
        public static int node_modules_exporouter_assets_unmatched = 2131165426;
        
        // Navigation elements
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165427;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165428;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165429;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165430;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165431;
        
        // Splash screen
        public static int splashscreen_logo = 2131165451;
        
        // RN Edit Text
        public static int rn_edit_text_material = 2131165449;
        
        // App icon
        public static int ic_launcher_background = 2131165350;
    }
    
    public static final class string {
        private string() {}
        
        public static int expo_runtime_version = 2131755108;
        public static int react_native_dev_server_ip = 2131755230;
        public static int expo_system_ui_user_interface_style = 2131755109;
        public static int app_name = 2131755037;
    }
    
    public static final class color {
        private color() {}
        
        public static int splashscreen_background = 2131034893;
        public static int colorPrimary = 2131034161;
        public static int colorPrimaryDark = 2131034162;
    }
    
    public static final class style {
        private style() {}
        
        public static int Theme_App_SplashScreen = 2131821083;
        public static int AppTheme = 2131820557;
    }
    
    public static final class raw {
        private raw() {}
        
        public static int keep = 2131689472;
    }
    
    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
    
    public static final class xml {
        private xml() {}
        
        public static int device_filter = 2131951616;
    }
    
    public static final class integer {
        private integer() {}
        
        public static int react_native_dev_server_port = 2131296323;
    }
}
