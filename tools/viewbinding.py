#!/usr/bin/env python3
"""View binding classes, as the Android build makes them, for a build without Gradle.

Usage: viewbinding.py <res/layout dir> <output source dir>
One Java class per layout (activity_main.xml -> ActivityMainBinding) in <app package>.databinding: `root`, a
field per view with an android:id (camelCase, typed by its tag; an <include> with an id is typed by the included
layout's binding), inflate(inflater), inflate(inflater, parent, attachToParent) and bind(view).
"""
import os
import re
import sys
import xml.etree.ElementTree as ET

ANDROID = '{http://schemas.android.com/apk/res/android}'
PACKAGE = 'com.norrevex.genesisapp'
VIEW_PACKAGE = {'View': 'android.view', 'ViewStub': 'android.view', 'SurfaceView': 'android.view',
                'TextureView': 'android.view', 'WebView': 'android.webkit'}


def camel(name, upper):
    parts = [p for p in re.split(r'[_\W]+', name) if p]
    text = ''.join(p[:1].upper() + p[1:] for p in parts)
    return text if upper else text[:1].lower() + text[1:]


def binding_name(layout):
    return camel(layout, True) + 'Binding'


def view_type(tag):
    if '.' in tag:
        return tag
    return VIEW_PACKAGE.get(tag, 'android.widget') + '.' + tag


def fields(element):
    for child in element.iter():
        ident = child.get(ANDROID + 'id', '')
        if not ident.startswith('@+id/') and not ident.startswith('@id/'):
            continue
        name = ident.split('/', 1)[1]
        if child.tag == 'include':
            layout = child.get('layout').split('/', 1)[1]
            yield camel(name, False), name, binding_name(layout), True
        elif child.tag not in ('fragment', 'merge', 'requestFocus'):
            yield camel(name, False), name, view_type(child.tag), False


def generate(path, out_dir):
    layout = os.path.splitext(os.path.basename(path))[0]
    root = ET.parse(path).getroot()
    root_type = view_type(root.tag)
    name = binding_name(layout)
    views = [f for f in fields(root) if f[1] != root.get(ANDROID + 'id', '').split('/', 1)[-1]]
    root_id = root.get(ANDROID + 'id', '').split('/', 1)[-1] if root.get(ANDROID + 'id') else None
    lines = [f'package {PACKAGE}.databinding;', '',
             'import android.view.LayoutInflater;', 'import android.view.View;', 'import android.view.ViewGroup;', '',
             f'public final class {name} {{',
             f'  private final {root_type} rootView;']
    if root_id:
        lines.append(f'  public final {root_type} {camel(root_id, False)};')
    for field, _, kind, _ in views:
        lines.append(f'  public final {kind} {field};')
    params = ''.join(f', {kind} {field}' for field, _, kind, _ in views)
    lines += ['', f'  private {name}({root_type} rootView{params}) {{', '    this.rootView = rootView;']
    if root_id:
        lines.append(f'    this.{camel(root_id, False)} = rootView;')
    lines += [f'    this.{field} = {field};' for field, _, _, _ in views]
    lines += ['  }', '',
              f'  public {root_type} getRoot() {{', '    return rootView;', '  }', '',
              f'  public static {name} inflate(LayoutInflater inflater) {{',
              '    return inflate(inflater, null, false);', '  }', '',
              f'  public static {name} inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {{',
              f'    View root = inflater.inflate({PACKAGE}.R.layout.{layout}, parent, false);',
              '    if (attachToParent) {', '      parent.addView(root);', '    }',
              '    return bind(root);', '  }', '',
              f'  public static {name} bind(View rootView) {{']
    args = []
    for field, ident, kind, include in views:
        lines.append(f'    View {field}View = rootView.findViewById({PACKAGE}.R.id.{ident});')
        lines.append(f'    if ({field}View == null) {{')
        lines.append(f'      throw new NullPointerException("Missing required view with ID: {ident}");')
        lines.append('    }')
        args.append(f'{kind}.bind({field}View)' if include else f'({kind}) {field}View')
    lines.append(f'    return new {name}(({root_type}) rootView' + ''.join(', ' + a for a in args) + ');')
    lines += ['  }', '}', '']
    target = os.path.join(out_dir, *PACKAGE.split('.'), 'databinding', name + '.java')
    os.makedirs(os.path.dirname(target), exist_ok=True)
    with open(target, 'w') as f:
        f.write('\n'.join(lines))


def main():
    layout_dir, out_dir = sys.argv[1], sys.argv[2]
    names = sorted(n for n in os.listdir(layout_dir) if n.endswith('.xml')) if os.path.isdir(layout_dir) else []
    for n in names:
        generate(os.path.join(layout_dir, n), out_dir)
    print(f'viewbinding: {len(names)} binding classes')


if __name__ == '__main__':
    main()
