class PortalServer { public static void main(String[] a) {} }
